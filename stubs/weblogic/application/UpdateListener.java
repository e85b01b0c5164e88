/* Stand-in for the application server's listener for updates of a deployed application. */
package weblogic.application;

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
        Registration NOOP = listener -> {
        };

        void addUpdateListener(UpdateListener listener);
    }
}
