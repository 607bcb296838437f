/*
 * Wires a bus together from the files of one folder. start runs a fixed order: configs are
 * registered and put under watch, both modules are loaded through the lambda loaders and started,
 * the HTTP server begins, and only then does a daemon thread check the watched files once a
 * second. Each HTTP request goes through handle to an HTTP transport, which answers through a
 * callback. Spring contexts and variable configs are kept in lists so that stop can release them.
 */
package com.peldelia.esb.runtime;

import com.peldelia.components.variable.IVariableConfig;
import com.peldelia.components.variable.VariableConfigFactory;
import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.config.ConfigurationManagerFactory;
import com.peldelia.esb.config.IConfigurationManager;
import com.peldelia.esb.config.impl.ThreadPoolConfig;
import com.peldelia.esb.config.impl.VariableConfiguration;
import com.peldelia.esb.core.def.IProxyServiceDef;
import com.peldelia.esb.core.def.ProxyServiceDef;
import com.peldelia.esb.internal.http.endpoint.config.impl.HttpEndpointConfigHandler;
import com.peldelia.esb.internal.http.transport.model.impl.HttpTransport;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.runtime.context.TipContext;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.message.impl.DefaultMessagePayload;
import com.peldelia.esb.model.channel.ChannelRouter;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.model.channel.ESBMessageChannel;
import com.peldelia.esb.model.endpoint.AbstractEndpoint;
import com.peldelia.esb.model.module.IBizModuleResourceLoader;
import com.peldelia.esb.model.module.ICommonModuleResourceLoader;
import com.peldelia.esb.model.module.IMutableBusinessModule;
import com.peldelia.esb.model.module.IMutableCommonModule;
import com.peldelia.esb.model.module.biz.IMutableBusinessService;
import com.peldelia.esb.model.module.biz.IMutableProxyService;
import com.peldelia.esb.model.module.biz.IProxyService;
import com.peldelia.esb.model.module.impl.BusinessModule;
import com.peldelia.esb.model.module.impl.CommonModule;
import com.peldelia.esb.model.outbound.IMutableOutbound;
import com.peldelia.esb.model.outbound.IOutbound;
import com.peldelia.esb.model.transport.IMutableTransport;
import com.peldelia.esb.model.transport.ITransport;
import com.peldelia.esb.model.transport.impl.AbstractTransport;
import com.peldelia.esb.soap.inbound.model.WebServiceProxyServiceConceptFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * Runs the bus on a deployment folder: registers its config files, loads and starts the common
 * module (common.xml) and the business module (*.ws), serves HTTP on the port through the HTTP
 * transports, re-reads a config file when it changes and stops it all on shutdown.
 */
public class EsbServer {

    private static final ILogger logger = LoggerFactory.getInstance().getLogger(EsbServer.class);

    /** The module the folder's config files belong to. */
    public static final String CONFIG_MODULE = "common";

    /** The variables file every local variables file of the folder falls back on. */
    public static final String GLOBAL_VARIABLES = "global.variables";

    private final IConfigurationManager configManager = ConfigurationManagerFactory.getConfigurationManager();

    /**
     * Reload action per watched file, filled only during registerConfigs and read by the watcher
     * thread afterwards; insertion order fixes the order of re-reads in one pass.
     */
    private final Map<File, Reload> reloads = new LinkedHashMap<File, Reload>();

    /**
     * Last seen modification time per watched file; a reload fires when the file's time differs
     * from it, newer or older.
     */
    private final Map<File, Long> lastModified = new HashMap<File, Long>();

    private final List<VariableConfiguration> variableConfigs = new ArrayList<VariableConfiguration>();

    private final List<GenericXmlApplicationContext> contexts = new ArrayList<GenericXmlApplicationContext>();

    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "EsbServer-config-watcher");
        thread.setDaemon(true);
        return thread;
    });

    private CommonModule commonModule;

    private BusinessModule businessModule;

    private HttpServer server;

    /** Re-reads one config file. */
    private interface Reload {
        void run() throws Exception;
    }

    /**
     * Usage: EsbServer deployDir port
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the folder and args[1] the port; a missing argument or a non-numeric port
        // throws before anything starts. Port 0 lets the system pick one, which getPort then
        // reports.
        EsbServer esb = start(new File(args[0]), Integer.parseInt(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(esb::stop));
    }

    public static EsbServer start(File deployDir, int port) throws Exception {
        EsbServer esb = new EsbServer();
        esb.registerConfigs(deployDir);
        esb.startModules(deployDir);
        esb.serve(port);
        // Scheduled last, with one second before the first check and one second between the end of
        // one pass and the next.
        esb.watcher.scheduleWithFixedDelay(esb::reloadChanged, 1, 1, TimeUnit.SECONDS);
        logger.info("The bus serves [" + deployDir + "] on port " + esb.getPort() + ".");
        return esb;
    }

    /**
     * A folder that can't be listed yields an empty list; sorting by path keeps the load order the
     * same from run to run. An empty suffix matches every entry, folders included.
     */
    private List<File> files(File dir, String suffix) {
        List<File> files = new ArrayList<File>();
        File[] all = dir.listFiles((d, name) -> name.endsWith(suffix));
        if (all != null) {
            for (File file : all) {
                files.add(file);
            }
        }
        files.sort(null);
        return files;
    }

    private void watch(File file, Reload reload) {
        reloads.put(file, reload);
        // Takes the current time as the baseline, so a file is re-read only after it changes; a
        // missing file reads as 0.
        lastModified.put(file, file.lastModified());
    }

    private void registerConfigs(File dir) throws Exception {
        File globalFile = new File(dir, GLOBAL_VARIABLES);
        // global.variables is optional; without it every local config gets null as its fallback
        // and nothing watches that name.
        IVariableConfig global = globalFile.isFile() ? VariableConfigFactory.createVariableConfig(globalFile.getPath()) : null;
        for (File file : files(dir, ".variables")) {
            // The global file also ends in .variables, so it is skipped here rather than
            // registered as a local config.
            if (!file.equals(globalFile)) {
                VariableConfiguration config = new VariableConfiguration(
                        VariableConfigFactory.createVariableConfig(file.getPath()), global);
                configManager.registerConfig(CONFIG_MODULE, file.getPath(), config);
                variableConfigs.add(config);
                watch(file, config::updateLocalVariable);
            }
        }
        if (global != null) {
            watch(globalFile, () -> {
                for (VariableConfiguration config : variableConfigs) {
                    config.updateGlobalVariable();
                }
            });
        }
        for (File file : files(dir, ".threadpool")) {
            ThreadPoolConfig config = new ThreadPoolConfig(file.getPath());
            configManager.registerConfig(CONFIG_MODULE, file.getPath(), config);
            watch(file, config::update);
        }
        HttpEndpointConfigHandler handler = new HttpEndpointConfigHandler();
        // Every entry of the folder is offered to the handler, which decides by name alone; on
        // change the config registered under that path is fetched and updated.
        for (File file : files(dir, "")) {
            if (handler.isMatched(file.getName())) {
                handler.handleConfig(CONFIG_MODULE, file.getPath());
                watch(file, () -> configManager.getSupportVarConfigByUri(file.getPath()).update());
            }
        }
    }

    private void reloadChanged() {
        for (Map.Entry<File, Reload> entry : reloads.entrySet()) {
            File file = entry.getKey();
            // A deleted file reports 0, which also counts as a change. The baseline is updated
            // before running, so a failing reload is not retried until the file changes again.
            if (file.lastModified() != lastModified.get(file)) {
                lastModified.put(file, file.lastModified());
                try {
                    entry.getValue().run();
                    logger.info("Config file [" + file + "] re-read.");
                } catch (Exception e) {
                    // Catching here keeps one bad file from stopping the rest, and an exception
                    // escaping the task would end the fixed-delay schedule.
                    logger.error("Error occured when re-read config file [" + file + "].", e);
                }
            }
        }
    }

    private GenericXmlApplicationContext context(String resource) {
        GenericXmlApplicationContext context = new GenericXmlApplicationContext(new FileSystemResource(resource));
        contexts.add(context);
        return context;
    }

    /**
     * The router is the channel's only subscriber here, so every message sent on it goes on to the
     * channel named in its request channel header.
     */
    private static ESBMessageChannel routed(String name) {
        ESBMessageChannel channel = new ESBMessageChannel(name);
        channel.subscribe(new ChannelRouter());
        return channel;
    }

    /** Loads transports and endpoints from Spring XML and gives them their request channels. */
    private final ICommonModuleResourceLoader commonLoader = (IMutableCommonModule module, List<String> resources) -> {
        for (String resource : resources) {
            GenericXmlApplicationContext context = context(resource);
            for (ITransport transport : context.getBeansOfType(ITransport.class).values()) {
                // Each transport bean must also be an IMutableTransport or the cast throws; an id
                // of "http1" gives a fresh channel named "http1.incoming.request".
                IMutableTransport mutable = (IMutableTransport) transport;
                mutable.setModule(module);
                mutable.setRequestChannel(new ESBMessageChannel(ChannelUtil.getIncomingRequestChannel(transport.getId())));
                module.addTransport(transport);
            }
            for (AbstractEndpoint endpoint : context.getBeansOfType(AbstractEndpoint.class).values()) {
                // setRequestChannel also subscribes the endpoint's handler, so from here on the
                // endpoint takes messages from that channel.
                endpoint.setRequestChannel(new ESBMessageChannel(ChannelUtil.getIncomingRequestChannel(endpoint.getId())));
                module.addEndpoint(endpoint);
            }
        }
    };

    /**
     * Loads proxy service definitions, made into proxy services by the factory, and business
     * services, whose outbounds get channels named after the business service.
     */
    private final IBizModuleResourceLoader bizLoader = (IMutableBusinessModule module, List<String> resources) -> {
        WebServiceProxyServiceConceptFactory factory = new WebServiceProxyServiceConceptFactory(new HashMap<String, Object>());
        for (String resource : resources) {
            GenericXmlApplicationContext context = context(resource);
            for (IProxyServiceDef def : context.getBeansOfType(IProxyServiceDef.class).values()) {
                // A definition without a resource path is given the file it came from; a path that
                // is already set is kept.
                if (def instanceof ProxyServiceDef && def.getResourcePath() == null) {
                    ((ProxyServiceDef) def).setResourcePath(resource);
                }
                IMutableProxyService proxy = factory.createConcept(def);
                proxy.setModule(module);
                module.addProxyService(proxy);
            }
            for (IMutableBusinessService service : context.getBeansOfType(IMutableBusinessService.class).values()) {
                service.setModule(module);
                for (IOutbound outbound : service.getOutbounds().values()) {
                    IMutableOutbound mutable = (IMutableOutbound) outbound;
                    mutable.setBusinessService(service);
                    String id = service.getId();
                    // All outbounds of one service get channels named after the service id, e.g.
                    // "orders" gives "orders.incoming.reply" and "orders.outgoing.error", yet each
                    // outbound gets its own channel objects; the three outgoing ones forward by
                    // header through routed.
                    mutable.setIncomingRequestChannel(new ESBMessageChannel(ChannelUtil.getIncomingRequestChannel(id)));
                    mutable.setIncomingReplyChannel(new ESBMessageChannel(ChannelUtil.getChannelName(id, ChannelUtil.INCOMING_REPLY)));
                    mutable.setIncomingErrorChannel(new ESBMessageChannel(ChannelUtil.getChannelName(id, ChannelUtil.INCOMING_ERROR)));
                    mutable.setOutgoingRequestChannel(routed(ChannelUtil.getChannelName(id, ChannelUtil.OUTGOING_REQUEST)));
                    mutable.setOutgoingReplyChannel(routed(ChannelUtil.getChannelName(id, ChannelUtil.OUTGOING_REPLY)));
                    mutable.setOutgoingErrorChannel(routed(ChannelUtil.getChannelName(id, ChannelUtil.OUTGOING_ERROR)));
                }
                module.addBusinessService(service);
            }
        }
    };

    private void startModules(File dir) {
        commonModule = new CommonModule(null, "common", commonLoader);
        // The common module always comes from common.xml in the folder and is loaded first, so its
        // transports exist when proxies look them up below.
        commonModule.load(List.of(new File(dir, "common.xml").getPath()));
        businessModule = new BusinessModule(null, "business", bizLoader);
        List<String> services = new ArrayList<String>();
        for (File file : files(dir, ".ws")) {
            services.add(file.getPath());
        }
        businessModule.load(services);
        for (IProxyService proxy : businessModule.getProxyServices().values()) {
            // Proxies are bound to transports by id; a proxy whose transport is missing or not an
            // AbstractTransport is logged and left unbound while the rest start.
            ITransport transport = commonModule.getTransport(proxy.getTransportId());
            if (transport instanceof AbstractTransport) {
                ((AbstractTransport) transport).registerProxyService(proxy);
            } else {
                logger.error("No transport [" + proxy.getTransportId() + "] for proxy service [" + proxy.getId() + "].");
            }
        }
        commonModule.start();
        businessModule.start();
    }

    private void serve(int port) throws IOException {
        // Backlog 0 leaves the queue length to the system default; the cached pool runs each
        // exchange on a new or reused thread.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Hands an HTTP request to the transport serving the proxy whose URI starts its path; the rest
     * of the path is the path info.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        HttpTransport transport = null;
        String uri = null;
        // The first HTTP transport, in the map's iteration order, that serves a proxy for this
        // path wins; once uri is set, later ones are passed over. When none matches, transport is
        // the last HTTP transport seen and uri stays null.
        for (ITransport candidate : commonModule.getTransports().values()) {
            if (candidate instanceof HttpTransport && uri == null) {
                transport = (HttpTransport) candidate;
                uri = proxyUri(transport, path);
            }
        }
        if (transport == null) {
            respond(exchange, 404, "No HTTP transport is deployed.");
            return;
        }
        // Without a matching proxy the whole path is taken as the URI, which leaves an empty path
        // info.
        uri = uri == null ? path : uri;
        Map<String, Object> protocol = new HashMap<String, Object>();
        // Header keys arrive normalized, first letter upper case and the rest lower, such as
        // Content-type; only the first value of each is kept.
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            protocol.put(header.getKey(), header.getValue().get(0));
        }
        // These three are put again under their usual spelling; getFirst matches regardless of
        // case and gives null for an absent header.
        for (String name : new String[] { "Host", "Content-Type", "SOAPAction" }) {
            protocol.put(name, exchange.getRequestHeaders().getFirst(name));
        }
        protocol.put("$tip_method", exchange.getRequestMethod());
        protocol.put("$tip_parameters", parameters(exchange.getRequestURI().getRawQuery()));
        protocol.put("$http_protocol", "http");
        // For path "/svc/orders/item" and uri "/svc/orders" the path info is "/item".
        protocol.put("$tip_pathInfo", path.substring(uri.length()));
        DefaultMessagePayload payload = new DefaultMessagePayload(exchange.getRequestBody());
        payload.setProtocolHeaders(protocol);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("$tip_request.uri", uri);
        properties.put("remote.addr", exchange.getRemoteAddress().getAddress().getHostAddress());
        // A random UUID serves as this request's continuation id; the matched URI and the client
        // address go in as context properties.
        transport.call(new TipContext(UUID.randomUUID().toString(), properties, payload), new ICallback() {
            public void handleReply(Object reply) {
                // An ITipMessagePayload reply is answered with its body, anything else as it is;
                // String.valueOf turns a null body into the text "null".
                Object body = reply instanceof ITipMessagePayload ? ((ITipMessagePayload) reply).getMessagePayload() : reply;
                respond(exchange, 200, String.valueOf(body));
            }

            public void handleReplyThrowable(Throwable t) {
                respond(exchange, 500, t.getMessage());
            }
        });
    }

    /**
     * @return the longest start of the path that names a proxy service of the transport, or null
     */
    private static String proxyUri(HttpTransport transport, String path) {
        // Cuts the path back one segment at a time: "/a/b/c" tries "/a/b/c", "/a/b", "/a", then
        // stops, because cutting "/a" at index 0 leaves the empty string. "/" itself is tried only
        // when it is the whole path.
        for (String prefix = path; !prefix.isEmpty(); prefix = prefix.substring(0, Math.max(prefix.lastIndexOf('/'), 0))) {
            if (transport.hasProxyService(prefix)) {
                return prefix;
            }
        }
        return null;
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (query != null) {
            // For "a=1&b&a=%20x" the map gets b as "" and a as " x": a later pair with the same
            // name replaces an earlier one, and names and values are decoded as UTF-8.
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static void respond(HttpExchange exchange, int status, String body) {
        // Closing the body stream at the end of the try ends the exchange; every answer is labeled
        // text/xml in UTF-8 whatever its content, with the exact byte count as length.
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            logger.warn("Error occured when answer the http request.", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public CommonModule getCommonModule() {
        return commonModule;
    }

    public BusinessModule getBusinessModule() {
        return businessModule;
    }

    /**
     * Stops serving and the modules, unregisters the folder's configs and closes the modules'
     * Spring contexts.
     */
    public void stop() {
        // Teardown runs in the reverse order of start: no new requests, no more reloads, the
        // business module before the common one, then the configs, and last the Spring contexts.
        server.stop(0);
        watcher.shutdownNow();
        businessModule.stop();
        commonModule.stop();
        configManager.unregisterSupportVarConfigByModuleId(CONFIG_MODULE);
        for (VariableConfiguration config : variableConfigs) {
            configManager.unregisterVarConfig(CONFIG_MODULE, config.getId());
        }
        for (GenericXmlApplicationContext context : contexts) {
            context.close();
        }
        logger.info("The bus has stopped.");
    }
}
