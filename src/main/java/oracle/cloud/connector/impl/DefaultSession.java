package oracle.cloud.connector.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.Session;

/**
 * Provides a default implementation of the {@link Session}.
 */
public class DefaultSession implements Session {
    /**
     * A new session starts valid, with its established time set to now.
     */
    public DefaultSession(String sessionID) {
        this.sessionID = sessionID;
        this.valid = true;
        this.establishedTime = System.currentTimeMillis();
        // A plain HashMap, so this class is not thread-safe on its own. ConcurrentSession adds
        // locking.
        this.sessionProperties = new HashMap<>();
    }

    public String getSessionID() {
        return sessionID;
    }

    public long getEstablishedTime() {
        return establishedTime;
    }

    @Override
    public Object getSessionProperty(String property) {
        return sessionProperties.get(property);
    }

    @Override
    public void setSessionProperty(String propertyKey, Object propertyValue) {
        sessionProperties.put(propertyKey, propertyValue);
    }

    @Override
    public boolean isValid() throws CloudInvocationException {
        return valid;
    }

    /**
     * Properties are kept. Only the flag and id are cleared, so getSessionID returns null until
     * the session is updated.
     */
    public void invalidate() throws CloudInvocationException {
        valid = false;
        sessionID = null;
    }

    /**
     * Removes the property from the session.
     * @param propertyKey the key
     * @return the value of the key if it was removed.
     */
    public Object removeSessionProperty(String propertyKey) {
        return sessionProperties.remove(propertyKey);
    }

    @Override
    public void renew() throws CloudInvocationException {
        valid = true;
    }

    /**
     * Updates this session with the new sessionID.
     * @param newSessionID
     * @return true if the session can be updated; false otherwise.
     */
    protected boolean update(String newSessionID) {
        // An invalidated session ignores new ids, and establishedTime is left unchanged.
        if (valid) {
            this.sessionID = newSessionID;
            this.establishedTime = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    /**
     * Removes all session properties.
     */
    protected void clearSessionProperties() {
        this.sessionProperties.clear();
    }

    @Override
    public Set<String> getSessionPropertyKeys(){
       // This is a read-only live view of the keys, so it reflects later puts and removes.
       return Collections.unmodifiableSet( sessionProperties.keySet());
    }

    private String sessionID;
    private boolean valid;
    private long establishedTime;
    private Map<String, Object> sessionProperties;
}
