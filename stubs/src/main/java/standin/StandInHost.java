// The stand-in host (it does the host's part, no more): loads the plug-in through HostContext and
// serves it on http://localhost:PORT: the <rest> module, the <xwork> actions with their Velocity
// views, /pages/viewpage.action with the web items whose conditions pass, and /standin/ form
// endpoints that change content and publish the host's content events. The user of a request is
// the name in its HTTP Basic header (no password check, a sign-in stand-in); no header means
// anonymous.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentViewEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ws.rs.Path;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.w3c.dom.Element;

public class StandInHost implements AutoCloseable {
    private final HttpServer server;
    private final HostContext context;
    private final VelocityEngine velocity = new VelocityEngine();
    private final AtomicLong contentIds = new AtomicLong();
    private final Map<Long, Comment> comments = new HashMap<>();

    public StandInHost(int port, String databaseUrl) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        context = new HostContext(databaseUrl, "http://localhost:" + server.getAddress().getPort());
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
        velocity.init();

        Element root = context.getDescriptor().getDocumentElement();
        for (Element rest : HostContext.elements(root, "rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            for (Element resourcePackage : HostContext.elements(rest, "package")) {
                for (Class<?> resource : resourceClasses(resourcePackage.getTextContent().trim())) {
                    // @AnonymousAllowed is never checked, so anonymous requests reach every
                    // resource, while the host's REST module answers them with 401 unless the
                    // resource or method carries it.
                    config.getSingletons().add(context.create(resource));
                }
            }
            serve("/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"),
                    ContainerFactory.createContainer(HttpHandler.class, config)::handle);
        }
        for (Element xworkPackage : HostContext.elements(root, "package")) {
            if (xworkPackage.hasAttribute("namespace")) {
                serve(xworkPackage.getAttribute("namespace"), exchange -> action(exchange, xworkPackage));
            }
        }
        serve("/pages/viewpage.action", this::viewPage);
        serve("/standin/", this::content);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public HostContext getContext() {
        return context;
    }

    @Override
    public void close() {
        server.stop(0);
        context.close();
    }

    /**
     * Starts the host: port and database URL from the arguments, else 8090 and an in-memory database.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String databaseUrl = args.length > 1 ? args[1] : "jdbc:hsqldb:mem:pagetracking";
        StandInHost host = new StandInHost(port, databaseUrl);
        System.out.println("Stand-in host serving the plug-in on http://localhost:" + host.getPort());
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void serve(String path, Handler handler) {
        server.createContext(path, exchange -> {
            AuthenticatedUserThreadLocal.set(user(exchange));
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                respond(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        });
    }

    private ConfluenceUser user(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        // A name that no user has makes the request anonymous, where Confluence refuses bad
        // credentials with 401.
        return context.get(UserAccessor.class).getUserByName(credentials.split(":", 2)[0]);
    }

    /**
     * An <xwork> action: created with the host services set through its setters, request
     * parameters set through theirs (spaceKey gives the space), its method called and the view of
     * its result rendered with $action.
     */
    private void action(HttpExchange exchange, Element xworkPackage) throws Exception {
        String name = exchange.getRequestURI().getPath().substring(xworkPackage.getAttribute("namespace").length() + 1).replace(".action", "");
        for (Element declared : HostContext.elements(xworkPackage, "action")) {
            if (declared.getAttribute("name").equals(name)) {
                Object action = context.createAction(HostContext.pluginClass(declared.getAttribute("class")));
                for (Map.Entry<String, String> parameter : parameters(exchange).entrySet()) {
                    setParameter(action, parameter.getKey(), parameter.getValue());
                }
                Object result;
                try {
                    result = action.getClass().getMethod(declared.getAttribute("method")).invoke(action);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                for (Element view : HostContext.elements(declared, "result")) {
                    if (view.getAttribute("name").equals(result)) {
                        VelocityContext velocityContext = new VelocityContext();
                        // Only $action is in the context, while Confluence's views also get
                        // helpers such as $i18n.
                        velocityContext.put("action", action);
                        StringWriter html = new StringWriter();
                        velocity.mergeTemplate(view.getTextContent().trim(), "UTF-8", velocityContext, html);
                        respond(exchange, 200, "text/html; charset=UTF-8", html.toString());
                        return;
                    }
                }
                respond(exchange, 500, "text/plain", "No view for result " + result);
                return;
            }
        }
        respond(exchange, 404, "text/plain", "No action " + name);
    }

    /**
     * A value that does not convert to the setter's type is left unset, as xwork leaves it.
     */
    private void setParameter(Object action, String name, String value) throws Exception {
        // The space is set without checking isSpaceRequired or isViewPermissionRequired, which
        // Confluence enforces before the action runs, so an unknown key gives the action a null
        // space.
        if (name.equals("spaceKey") && action instanceof SpaceAware) {
            ((SpaceAware) action).setSpace(context.get(SpaceManager.class).getSpace(value));
            return;
        }
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : action.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                try {
                    // Only long and String setters take a value here, while xwork also converts
                    // other types such as int and boolean.
                    if (type == long.class) {
                        method.invoke(action, Long.parseLong(value));
                    } else if (type == String.class) {
                        method.invoke(action, value);
                    }
                } catch (NumberFormatException e) {
                    // left unset
                }
            }
        }
    }

    /**
     * The page's title and the descriptor's web items whose condition passes for it.
     */
    private void viewPage(HttpExchange exchange) throws Exception {
        // No view permission is checked, and an unknown pageId answers 500 with the exception's
        // text, where Confluence answers 404.
        AbstractPage page = page(parameters(exchange));
        StringBuilder html = new StringBuilder("<html><body><h1 id=\"title\">" + page.getTitle() + "</h1><ul>\n");
        Map<String, Object> conditionContext = new HashMap<>();
        conditionContext.put("page", page);
        conditionContext.put("space", page.getSpace());
        // Items appear in descriptor order, with weight and section ignored, where Confluence
        // sorts them by weight within each section.
        for (Element item : HostContext.elements(context.getDescriptor().getDocumentElement(), "web-item")) {
            boolean shown = true;
            // Every condition element at any depth is ANDed: an invert attribute and a conditions
            // type are ignored, and init is never called with the condition's params, unlike
            // Confluence.
            for (Element condition : HostContext.elements(item, "condition")) {
                shown &= context.create(HostContext.<BaseConfluenceCondition>pluginClass(condition.getAttribute("class"))).shouldDisplay(conditionContext);
            }
            if (shown) {
                Element link = HostContext.elements(item, "link").get(0);
                // Only $page.id and $space.key are replaced in the link, where Confluence renders
                // the link as Velocity.
                String href = link.getTextContent().trim().replace("$page.id", String.valueOf(page.getId())).replace("$space.key", page.getSpaceKey());
                // The label's key is shown as it is, where Confluence shows the i18n text that the
                // key names.
                html.append("<li><a id=\"").append(link.getAttribute("linkId")).append("\" href=\"").append(href).append("\">")
                        .append(HostContext.elements(item, "label").get(0).getAttribute("key")).append("</a></li>\n");
            }
        }
        respond(exchange, 200, "text/html; charset=UTF-8", html.append("</ul></body></html>").toString());
    }

    /**
     * The content side of the host: each change publishes the matching content event.
     */
    private void content(HttpExchange exchange) throws Exception {
        Map<String, String> form = parameters(exchange);
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        PageManager pageManager = context.get(PageManager.class);
        AttachmentManager attachmentManager = context.get(AttachmentManager.class);
        EventPublisher events = context.get(EventPublisher.class);
        Date now = new Date();
        long id = 0;
        switch (exchange.getRequestURI().getPath().substring("/standin/".length())) {
            case "user":
                context.get(UserAccessor.class).addUser(form.get("name"), form.getOrDefault("fullName", form.get("name")), list(form.get("groups")));
                break;
            case "space":
                context.get(SpaceManager.class).saveSpace(new Space(form.get("key"), form.getOrDefault("name", form.get("key")),
                        list(form.get("admins")), list(form.get("viewers"))));
                break;
            case "page": {
                AbstractPage page = "blogpost".equals(form.get("type")) ? new BlogPost() : new Page();
                page.setId(id = contentIds.incrementAndGet());
                page.setTitle(form.get("title"));
                page.setSpace(context.get(SpaceManager.class).getSpace(form.get("spaceKey")));
                stamp(page, user, now);
                page.setCreator(user);
                page.setCreationDate(now);
                pageManager.saveContent(page);
                events.publish(page instanceof BlogPost ? new BlogPostCreateEvent((BlogPost) page) : new PageCreateEvent((Page) page));
                break;
            }
            case "update": {
                AbstractPage page = page(form);
                page.setVersion(page.getVersion() + 1);
                stamp(page, user, now);
                pageManager.saveContent(page);
                events.publish(page instanceof BlogPost ? new BlogPostUpdateEvent((BlogPost) page) : new PageUpdateEvent((Page) page));
                break;
            }
            case "trash": {
                AbstractPage page = page(form);
                page.setDeleted(true);
                events.publish(page instanceof BlogPost ? new BlogPostTrashedEvent((BlogPost) page) : new PageTrashedEvent((Page) page));
                break;
            }
            case "restore": {
                AbstractPage page = page(form);
                page.setDeleted(false);
                events.publish(page instanceof BlogPost ? new BlogPostRestoreEvent((BlogPost) page) : new PageRestoreEvent((Page) page));
                break;
            }
            case "remove": {
                AbstractPage page = page(form);
                pageManager.removeContent(page);
                events.publish(page instanceof BlogPost ? new BlogPostRemoveEvent((BlogPost) page) : new PageRemoveEvent((Page) page));
                break;
            }
            case "comment": {
                Comment comment = new Comment();
                comment.setId(id = contentIds.incrementAndGet());
                comment.setContainer(page(form));
                stamp(comment, user, now);
                comment.setCreator(user);
                comment.getContainer().getComments().add(comment);
                comments.put(id, comment);
                events.publish(new CommentCreateEvent(comment));
                break;
            }
            case "remove-comment": {
                Comment comment = comments.remove(Long.parseLong(form.get("commentId")));
                comment.getContainer().getComments().remove(comment);
                events.publish(new CommentRemoveEvent(comment));
                break;
            }
            case "attach": {
                Attachment attachment = new Attachment();
                attachment.setId(id = contentIds.incrementAndGet());
                attachment.setContainer(page(form));
                attachment.setFileName(form.get("fileName"));
                attachment.setFileSize(Long.parseLong(form.getOrDefault("size", "0")));
                stamp(attachment, user, now);
                attachment.setCreator(user);
                // No attachment-created event is published here, though Confluence publishes one
                // when an attachment is added.
                attachmentManager.saveAttachment(attachment);
                break;
            }
            case "view-attachment":
                events.publish(new AttachmentViewEvent(attachmentManager.getAttachment(Long.parseLong(form.get("attachmentId")))));
                break;
            case "remove-attachment": {
                Attachment attachment = attachmentManager.getAttachment(Long.parseLong(form.get("attachmentId")));
                attachmentManager.removeAttachment(attachment);
                events.publish(new AttachmentRemoveEvent(attachment));
                break;
            }
            case "like":
                context.get(LikeManager.class).addLike(page(form), user);
                break;
            default:
                respond(exchange, 404, "text/plain", "No such content change");
                return;
        }
        respond(exchange, 200, "application/json", "{\"id\":" + id + "}");
    }

    /**
     * The package's classes annotated with @Path, from a folder or a jar on the class path.
     */
    private static List<Class<?>> resourceClasses(String packageName) throws Exception {
        List<Class<?>> result = new ArrayList<>();
        String folder = packageName.replace('.', '/');
        for (URL url : Collections.list(StandInHost.class.getClassLoader().getResources(folder))) {
            List<String> names = new ArrayList<>();
            if (url.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    jar.stream().map(JarEntry::getName).filter(n -> n.matches(folder + "/[^/$]+\\.class")).forEach(names::add);
                }
            } else {
                for (String file : new File(url.toURI()).list()) {
                    names.add(folder + "/" + file);
                }
            }
            for (String name : names) {
                if (name.endsWith(".class") && !name.contains("$")) {
                    Class<?> type = HostContext.pluginClass(name.replace(".class", "").replace('/', '.'));
                    if (type.isAnnotationPresent(Path.class)) {
                        result.add(type);
                    }
                }
            }
        }
        return result;
    }

    private AbstractPage page(Map<String, String> parameters) {
        AbstractPage page = context.get(PageManager.class).getAbstractPage(Long.parseLong(parameters.get("pageId")));
        if (page == null) {
            throw new IllegalArgumentException("No page " + parameters.get("pageId"));
        }
        return page;
    }

    private static void stamp(ContentEntityObject content, ConfluenceUser user, Date now) {
        content.setLastModifier(user);
        content.setLastModificationDate(now);
    }

    private static List<String> list(String commaSeparated) {
        return commaSeparated == null || commaSeparated.isEmpty() ? List.of() : Arrays.asList(commaSeparated.split(","));
    }

    /**
     * The query's parameters and, for a form body, the form's.
     */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                parameters.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
