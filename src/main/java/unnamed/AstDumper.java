/*
 * Renders AST nodes as indented text, one line per node: the node's simple class name, then its
 * public non-child fields as name: value pairs in parentheses. A FieldCollector gathers those
 * pairs by reflection. dumpNode formats them and recurses into the children with a deeper indent.
 * dump concatenates the text of several trees.
 */
package unnamed;

import cd.ir.Ast;
import cd.ir.AstVisitor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class AstDumper {
  private StringBuilder output = new StringBuilder();
  private FieldCollector visitor = new FieldCollector();

  /**
   * Uses a fresh dumper for each tree, so the output never carries text from an earlier root.
   */
  private static String dumpTree(Ast root) {
    AstDumper dumper = new AstDumper();
    dumper.dumpNode(root, "");
    return dumper.output.toString();
  }

  public final class FieldCollector extends AstVisitor {
    protected FieldCollector() {
    }

    /**
     * Fields are sorted by name because getFields returns them in no particular order, which gives
     * stable output. Fields that hold null produce no pair.
     */
    private List fieldsOf(Ast e) {
      List fields = new ArrayList();
      List<Field> publicFields = Arrays.asList(e.getClass().getFields());

      Collections.sort(publicFields, new Comparator<Field>() {
        @Override
        public final int compare(Field f1, Field f2) {
          return f1.getName().compareTo(f2.getName());
        }
      });

      for (Field field : publicFields) {
        field.setAccessible(true);

        // Ignore synthetic fields, child node fields and the children list
        if (field.getName().startsWith("$")
            || field.getType().isAssignableFrom(Ast.class)
            || field.getName().equals("rwChildren"))
          continue;

        try {
          Object value = field.get(e);

          if (value != null)
            fields.add(new Pair(field.getName(), value));
        } catch (IllegalArgumentException e1) {
          // Reflection failures are rethrown unchecked, so dumping aborts instead of silently
          // dropping a field.
          throw new RuntimeException(e1);
        } catch (IllegalAccessException e1) {
          throw new RuntimeException(e1);
        }
      }

      return fields;
    }

    @Override
    protected final Object dflt(Ast n, Object arg) {
      return fieldsOf(n);
    }
  }

  public static String dump(List list) {
    StringBuilder sb = new StringBuilder();
    for (Object o : list) {
      Ast ast = (Ast) o;
      sb.append(dumpTree(ast));
    }

    return sb.toString();
  }

  /**
   * Indentation grows by "| " per level: a root prints with no prefix, its children with "| " and
   * grandchildren with "| | ". For example, a node with fields a=1 and b=x prints as "Name (a: 1,
   * b: x)".
   */
  private void dumpNode(Ast node, String indent) {
    output.append(indent);
    String name = node.getClass().getSimpleName();

    List pairs = (List) visitor.visit(node, null);
    StringBuilder fieldsStr = new StringBuilder();
    boolean first = true;
    for (Object o : pairs) {
      Pair pr = (Pair) o;
      if (!first) fieldsStr.append(", ");
      fieldsStr.append(pr.first);
      fieldsStr.append(": ");
      fieldsStr.append(pr.second);
      first = false;
    }
    output.append(String.format("%s (%s)\n", name, fieldsStr));

    String childIndent = indent + "| ";

    for (Ast child : node.children()) {
      dumpNode(child, childIndent);
    }
  }
}
