package eu.lanmetix.aal.qfvcomm;

/**
 * Interface for macro status.
 */
public interface IMacroStatus {
}
