package oracle.cloud.connector.impl;

import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.SessionManager;

/**
 * Implements session management in a multi-threaded environment.
 */
public abstract class ConcurrentSession extends DefaultSession {

    /**
     * Constructor.
     * @param manager {@link SessionManager}
     * @param sessionID sessionID
     */
    public ConcurrentSession(SessionManager manager, String sessionID) {
        super(sessionID);
        this.manager = manager;
    }


    /**
     * Determines whether session is valid.
     * @return true if session is valid; false otherwise
     */
    @Override
    public final boolean isValid() throws CloudInvocationException {
        // The read lock is held while checking validity, so that readers run concurrently while
        // renew and invalidate are excluded.
        Lock readLock = lock.readLock();
        readLock.lock();

        try {
            boolean originalValid = super.isValid();
            boolean valid = (originalValid ? internalIsValid() : originalValid);

            // The lock is released only when the subclass check disagrees with the stored flag,
            // meaning the session has gone stale.
            if (valid == originalValid) return originalValid;

            // A read lock cannot be upgraded. Keeping it while invalidate() takes the write lock
            // would deadlock this thread.
            readLock.unlock();

            // If the result is invalid, release the read lock before acquiring the write lock.
            // Note that this does not allow multiple threads to re-establish the session
            // for themselves. Only one thread will have the writelock.
            // See {@link ReentrantReadWriteLock} for more information.
            try {
                invalidate();
            } catch (Exception e) {
                // The lock is taken again before throwing so that the finally block's unlock stays
                // balanced.
                readLock.lock();
                throw new CloudInvocationException(e);
            }

            readLock.lock();
            // The flag is read again because invalidate() may have renewed the session instead, or
            // another thread may have changed it.
            return super.isValid();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Internally determines whether the session is valid within the lock.
     * @return true is internal session is valid; false otherwise.
     */
    protected abstract boolean internalIsValid();

    /**
     * Invalidates the session.
     * @throws CloudInvocationException if invalidation fails.
     */
    @Override
    public final void invalidate() throws CloudInvocationException {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            boolean invalidate = internalInvalidate(manager);

            if (invalidate) {
                super.invalidate();
            } else {
                // The subclass returning false means the session was refreshed in place, so it is
                // marked valid rather than invalid.
                super.renew();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Invalidates the session.  Note that if the method returns true
     * then the session is in fact invalidated.  But if it returns false
     * then the session is not invalidated but is considered renewed.
     * @param manager
     * @return true if the session is invalidated; false if the session is
     * renewed.
     * @throws CloudInvocationException if invalidation fails.
     */
    protected abstract boolean internalInvalidate(SessionManager manager) throws CloudInvocationException;

    /**
     * Acquires a read lock to return the session id.  See {@link DefaultSession#getSessionID()} for
     * more information.
     * @return the session id
     */
    @Override
    public final String getSessionID() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return super.getSessionID();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Renews or re-establishes this session after it has been invalidated.  The
     * caller of {@link #invalidate()} effectively places the burden of calling
     * this method after refreshing any credentials.  This method should be done
     * at a later time in the life cycle of this session.
     * @throws CloudInvocationException if session cannot be renewed.
     */
    @Override
    public final void renew() throws CloudInvocationException {
        Lock writeLock = lock.writeLock();
        writeLock.lock();

        try {
            // If internalRenew throws, the session keeps its old state. Otherwise the flag is set
            // valid first, because update only stores the id while valid.
            String newSessionId = internalRenew(manager);

            super.renew();
            super.update(newSessionId);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Implementation of the renew() method.
     * @param manager
     * @return sessionID
     * @throws CloudInvocationException if session cannot be established.
     */
    protected abstract String internalRenew(SessionManager manager) throws CloudInvocationException;

    /**
     * Acquires the {@link DefaultSession#getEstablishedTime()} method in a lock.
     * @return established time
     */
    @Override
    public final long getEstablishedTime() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return super.getEstablishedTime();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Acquires the read lock to obtain the property.
     * @return property
     */
    @Override
    public final Object getSessionProperty(String property) {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return super.getSessionProperty(property);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Acquires the write lock to place property.
     */
    @Override
    public final void setSessionProperty(String property, Object value) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            super.setSessionProperty(property, value);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Blocked so that an id update can only happen under the write lock inside renew().
     */
    @Override
    protected final boolean update(String newSessionID) {
        throw new UnsupportedOperationException("Direct calls to update(session) is not supported. Must use renew()");
    }

    @Override
    protected final void clearSessionProperties() {
        throw new UnsupportedOperationException("Direct calls to clearSessionProperties(() is not supported. Must use internalInvalidate() and return true.");
    }

    @Override
    public final Set<String> getSessionPropertyKeys(){
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return super.getSessionPropertyKeys();
        } finally {
            readLock.unlock();
        }
    }

    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private SessionManager manager;
}
