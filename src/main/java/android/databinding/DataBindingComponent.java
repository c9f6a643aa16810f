package android.databinding;

/**
 * Holder of the instance binding adapters, as the data-binding build step generates it. The
 * onboarding layouts use no instance adapters, so it declares none.
 */
public interface DataBindingComponent {
}
