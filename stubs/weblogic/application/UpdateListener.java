/* Stand-in for the application server's listener for updates of a deployed application. */
package weblogic.application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the two-phase update (prepare, then activate or rollback) of a part of a deployed
 * application, named by its URI.
 */
public interface UpdateListener {

    /**
     * True if this listener handles updates of the given URI.
     */
    boolean acceptURI(String uri);

    void prepareUpdate(String uri) throws ModuleException;

    void activateUpdate(String uri) throws ModuleException;

    void rollbackUpdate(String uri);

    /**
     * Where a module registers its update listeners.
     */
    interface Registration {

        /**
         * A registration that keeps nothing.
         */
        Registration NOOP = new Registration() {
            public void addUpdateListener(UpdateListener listener) {
            }

            public void removeUpdateListener(UpdateListener listener) {
            }
        };

        void addUpdateListener(UpdateListener listener);

        void removeUpdateListener(UpdateListener listener);
    }

    /**
     * A registration that keeps its listeners in a list.
     */
    class ListRegistration implements Registration {

        private final List<UpdateListener> listeners = new CopyOnWriteArrayList<UpdateListener>();

        public void addUpdateListener(UpdateListener listener) {
            listeners.add(listener);
        }

        public void removeUpdateListener(UpdateListener listener) {
            listeners.remove(listener);
        }

        /**
         * The registered listeners, in registration order.
         */
        public List<UpdateListener> getUpdateListeners() {
            return new java.util.ArrayList<UpdateListener>(listeners);
        }
    }
}
