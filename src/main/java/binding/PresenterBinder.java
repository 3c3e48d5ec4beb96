package binding;

/**
 * Marks a class that binds presenters into their views (MvpBinder); it declares nothing, since
 * the binding is done by static methods.
 */
public interface PresenterBinder<T> {
}
