package cd.ir;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named entities of a program. Symbols compare and hash by identity; toString gives the name.
 */
public abstract class Symbol {

	/**
	 * With no equals or hashCode, maps keyed by symbols tell apart two symbols of the same name.
	 */
	public final String name;

	protected Symbol(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static class TypeSymbol extends Symbol {

		public TypeSymbol(String name) {
			super(name);
		}
	}

	public static class VariableSymbol extends Symbol {

		public enum Kind { LOCAL }

		public final TypeSymbol type;
		public final Kind kind;

		public VariableSymbol(String name, TypeSymbol type) {
			// LOCAL is the default and the only kind.
			this(name, type, Kind.LOCAL);
		}

		public VariableSymbol(String name, TypeSymbol type, Kind kind) {
			super(name);
			this.type = type;
			this.kind = kind;
		}
	}

	public static class MethodSymbol extends Symbol {

		/** The method's locals by name, in the order they were added. */
		public final Map<String, VariableSymbol> locals = new LinkedHashMap<String, VariableSymbol>();
		/**
		 * The order of this list is the parameter order.
		 */
		public final List<VariableSymbol> parameters = new ArrayList<VariableSymbol>();

		public MethodSymbol(String name) {
			super(name);
		}
	}
}
