package app.ads;

/**
 * A page of FragmentMainActivity that handles the back key itself; true when it did.
 */
public interface Validatable {
    boolean isValid();
}
