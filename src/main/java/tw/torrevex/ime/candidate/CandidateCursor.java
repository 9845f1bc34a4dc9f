package tw.torrevex.ime.candidate;

/**
 * A position in a candidate list, as a host may offer it through ImeContext.getCandidateCursor.
 */
public interface CandidateCursor {
}
