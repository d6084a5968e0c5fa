/*
 * Picks the close listener provider: the first one registered through java.util.ServiceLoader, or
 * StandardCloseListenerProvider when none is registered.
 */
package ch.fendenix.tax.common.presentation.cd.listeners;

import java.util.ServiceLoader;

public class CloseListenerFactory {

    private static ServiceLoader<CloseListenerProvider> loader = ServiceLoader.load(CloseListenerProvider.class);

    public static CloseListenerProvider getCloseListenerProvider() {
        if (loader.iterator()
                  .hasNext()) {
            return loader.iterator()
                         .next();
        }
        return new StandardCloseListenerProvider();

    }

}
