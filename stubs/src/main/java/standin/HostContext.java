// Part of the stand-in host (it does the host's part, no more): opens the database, builds the
// ActiveObjects and Hibernate stand-ins on it, creates the host services and then each
// <component> of the plug-in descriptor, with constructor injection and afterPropertiesSet.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.hibernate.PluginHibernateSessionFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.EntityManagerBuilder;
import net.sf.hibernate.cfg.Configuration;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HostContext implements AutoCloseable {
    private final Document descriptor;
    private final GenericApplicationContext spring = new GenericApplicationContext();

    public HostContext(String databaseUrl, String baseUrl) throws Exception {
        try (InputStream in = HostContext.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        String prefix = "AO_" + tableHash(descriptor.getDocumentElement().getAttribute("key")) + "_";
        EntityManager entityManager = EntityManagerBuilder.url(databaseUrl).username("sa").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(name -> prefix + name))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .sequenceNameConverter(new AtlassianSequenceNameConverter())
                .triggerNameConverter(new AtlassianTriggerNameConverter())
                .indexNameConverter(new AtlassianIndexNameConverter())
                .uniqueNameConverter(new AtlassianUniqueNameConverter())
                .build();
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element entity : elements(descriptor.getDocumentElement(), "entity")) {
            entities.add(pluginClass(entity.getTextContent().trim()));
        }
        entityManager.migrate(entities.toArray(new Class[0]));

        Properties hibernate = new Properties();
        // The dialect and driver are fixed to HSQLDB whatever database the URL names, while the
        // real host uses its own database's.
        hibernate.setProperty("hibernate.dialect", "net.sf.hibernate.dialect.HSQLDialect");
        hibernate.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
        hibernate.setProperty("hibernate.connection.url", databaseUrl);
        hibernate.setProperty("hibernate.connection.username", "sa");
        hibernate.setProperty("hibernate.connection.password", "");
        hibernate.setProperty("hibernate.connection.autocommit", "true");
        hibernate.setProperty("hibernate.cache.provider_class", "net.sf.hibernate.cache.HashtableCacheProvider");

        UserAccessor userAccessor = new UserAccessor();
        PageManager pageManager = new PageManager();
        SpacePermissionManager spacePermissionManager = new SpacePermissionManager();
        host(new ActiveObjects(entityManager));
        host(new PluginHibernateSessionFactory(new Configuration().setProperties(hibernate).buildSessionFactory()));
        host(userAccessor);
        host(pageManager);
        host(spacePermissionManager);
        host(new PermissionManager(userAccessor, spacePermissionManager));
        host(new SpaceManager(pageManager));
        host(new CommentManager());
        host(new AttachmentManager());
        host(new LikeManager());
        host(new EventPublisher());
        host(new CacheManager());
        host(new PluginSettingsFactory());
        host(new PluginLicenseManager());
        host(new SettingsManager(new Settings(baseUrl, "Stand-in host")));
        host(new FormatSettingsManager());

        for (Element component : elements(descriptor.getDocumentElement(), "component")) {
            spring.registerBean(component.getAttribute("key"), pluginClass(component.getAttribute("class")),
                    definition -> ((AbstractBeanDefinition) definition).setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR));
        }
        spring.refresh();
    }

    public Document getDescriptor() {
        return descriptor;
    }

    public <T> T get(Class<T> type) {
        return spring.getBean(type);
    }

    /**
     * A plug-in object the host makes, such as a REST resource or a web item condition: its
     * constructor takes host services and components by type.
     */
    public <T> T create(Class<T> type) {
        return type.cast(spring.getAutowireCapableBeanFactory().autowire(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    /**
     * A screen's action: host services and components go in through its setters, by type.
     */
    public <T> T createAction(Class<T> type) {
        return type.cast(spring.getAutowireCapableBeanFactory().autowire(type, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false));
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> pluginClass(String name) throws ClassNotFoundException {
        // Plug-in classes load through the host's own class loader, with no separate loader for
        // each plug-in as in the real host.
        return (Class<T>) Class.forName(name, true, HostContext.class.getClassLoader());
    }

    public static List<Element> elements(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    @Override
    public void close() {
        spring.close();
    }

    private void host(Object service) {
        spring.getBeanFactory().registerSingleton(service.getClass().getName(), service);
    }

    /**
     * The upper-cased last six hex digits of the MD5 of the plug-in key.
     */
    private static String tableHash(String pluginKey) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(pluginKey.getBytes(StandardCharsets.UTF_8));
        String hex = String.format("%032x", new BigInteger(1, digest));
        return hex.substring(hex.length() - 6).toUpperCase();
    }
}
