package androidx.databinding;

/**
 * Normally generated for the app; no binding adapters need a component here.
 */
public interface DataBindingComponent {
}
