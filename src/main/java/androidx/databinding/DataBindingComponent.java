package androidx.databinding;

/**
 * The interface that the data-binding compiler writes into every app that uses data binding; the
 * binding classes of app/promotion/binding pass it to ViewDataBinding. This app declares no binding
 * adapters that need a component, so it has no members.
 */
public interface DataBindingComponent {
}
