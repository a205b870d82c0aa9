// Stand-in for the host's PluginHibernateSessionFactory: the current thread's Hibernate 2 session
// on the host's database, opened on first use.
package com.atlassian.hibernate;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;

public class PluginHibernateSessionFactory {
    private final SessionFactory sessionFactory;
    private final ThreadLocal<Session> sessions = new ThreadLocal<>();

    public PluginHibernateSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public Session getSession() {
        try {
            Session session = sessions.get();
            if (session == null || !session.isOpen()) {
                session = sessionFactory.openSession();
                sessions.set(session);
            }
            return session;
        } catch (HibernateException e) {
            throw new IllegalStateException(e);
        }
    }
}
