/*
 * In-memory registry of QR sessions keyed by session ID, shared by the HTTP endpoints and the
 * WebSocket server. Each session has two separate states: SessionStatus moves once from PENDING to
 * PROCESSED when a device claims it, and SessionProcessedStatus starts at WAIT and is set to
 * SUCCESS or FAILED by setSessionProcessed, which wakes threads blocked in
 * waitForSessionProcessed. Entries stay until cleanupSession removes them.
 */
package org.prirovel.kriptakey.keycloak.resource.qrcode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private final Map<String, SessionData> sessions = new ConcurrentHashMap<>();

    public enum SessionProcessedStatus {
        WAIT,
        SUCCESS,
        FAILED
    }

    public enum SessionStatus {
        PENDING,
        PROCESSED
    }

    public static class SessionData {
        private SessionStatus status;
        private String clientId;
        /**
         * Volatile so that getSessionProcessed, which reads without the lock, sees the latest
         * value.
         */
        private volatile SessionProcessedStatus sessionProcessed = SessionProcessedStatus.WAIT;
        private Object sessionProcessedLock = new Object();
        private Object data;

        public SessionData(SessionStatus status) {
            this.status = status;
        }

        public SessionStatus getStatus() {
            return status;
        }

        public void setStatus(SessionStatus status) {
            this.status = status;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        /**
         * WAIT is checked under the lock before waiting, so a result that was set earlier returns
         * at once instead of sleeping. Otherwise the call returns on notify or after 30000 ms, and
         * on timeout the status is still WAIT.
         */
        public void waitForSessionProcessed() throws InterruptedException {
            synchronized (sessionProcessedLock) {
                if (sessionProcessed == SessionProcessedStatus.WAIT) {
                    sessionProcessedLock.wait(30000);
                }
            }
        }

        public void setSessionProcessed(SessionProcessedStatus status) {
            synchronized (sessionProcessedLock) {
                sessionProcessed = status;
                sessionProcessedLock.notifyAll(); // Notify waiting threads
            }
        }

        /**
         * Data is written before the status under the same lock, so a woken waiter that reads the
         * status and then getData sees both.
         */
        public void setSessionProcessed(SessionProcessedStatus status, Object data) {
            synchronized (sessionProcessedLock) {
                this.data = data;
                sessionProcessed = status;
                sessionProcessedLock.notifyAll(); // Notify waiting threads
            }
        }

        public SessionProcessedStatus getSessionProcessed() {
            return sessionProcessed;
        }

        public Object getData() {
            return data;
        }
    }

    public void createSession(String sessionId) {
        sessions.put(sessionId, new SessionData(SessionStatus.PENDING));
    }

    /**
     * Synchronized on the manager, so of two concurrent calls for one PENDING ID exactly one
     * returns true; unknown or already processed IDs return false.
     */
    public synchronized boolean processSession(String sessionId, String clientId) {
        SessionData session = sessions.get(sessionId);
        if (session != null && session.getStatus().equals(SessionStatus.PENDING)) {
            session.setStatus(SessionStatus.PROCESSED);
            session.setClientId(clientId);
            return true;
        }
        return false;
    }

    public SessionData getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * A thread already blocked in waitForSessionProcessed keeps its SessionData reference and
     * still returns on notify or timeout.
     */
    public void cleanupSession(String sessionId) {
        sessions.remove(sessionId);
    }
}
