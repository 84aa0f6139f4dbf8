package unnamed;

/**
 * Thrown where a phase is not part of the current compiler version.
 */
public class PhaseException extends RuntimeException {
}
