/*
 * Chooses the servlet that will handle a request from the servlet types that the type locator
 * exposes. The constructor builds metadata for every Servlet, HttpServlet and HttpServletBase
 * type. Routes without overlaps go into a route pattern set, and types with overlapping routes go
 * to a separate chooser. DispatchableServlet types are kept by their instantiated class. choose
 * tries, in order: a route stored on the request by matchesByPath, the route pattern set, then a
 * cache keyed by DispatcherRequest whose loader is load. A thread-local bound by choose around
 * cache access gives load the live locator and request.
 */
package oracle.dbtools.http.dispatch;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.cache.CacheLoader;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.M2NIterator;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletAdaptor;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeProvider;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

/**
 * Matches incoming requests against annotated Dispatchables (operations),
 * selecting the most appropriate operation.
 */
@Provides({DispatchableServletsChooser.class, Lifecycle.class})
@ApplicationScoped
public class DispatchableServletsChooser implements Lifecycle {

    /**
     * Combines a {@link Servlet}, {@link HttpServlet} or {@link HttpServletBase}
     * type with the dispatch metadata derived for it.
     */
    public static class AnnotatedServlet implements Dispatchable<ServletRequest> {

        /**
         * Computed once from the type alone, to agree with equals, which ignores metadata. Two
         * instances for the same type with different metadata are therefore equal and hash alike.
         */
        private final transient int hashCode;
        private final transient DispatchMetaData metadata;
        private final TypeReflection<?> type;

        AnnotatedServlet(TypeReflection<?> type, DispatchMetaData metadata) {
            this.type = type;
            this.metadata = metadata;
            this.hashCode = Objects.hash(type);
        }

        @Override
        public DispatchScore canDispatch(ServletRequest request) {
            // Full check against all dispatch metadata, used by choose and chooseByPath before
            // instantiating.
            return metadata.canDispatch(request);
        }

        /**
         * Checks only path and method, for the cheaper pre-filter in matchesByPath. The cast means
         * callers must pass an HttpServletRequest.
         */
        public DispatchScore canDispatchPathAndMethod(ServletRequest request) {
            return metadata.canDispatchPathAndMethod((HttpServletRequest) request);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }

            if (obj instanceof AnnotatedServlet) {
                AnnotatedServlet other = (AnnotatedServlet) obj;
                // Identity is the reflected type only, so a set keeps the first AnnotatedServlet
                // seen for each type.
                return Objects.equals(this.type, other.type);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }

        public DispatchMetaData metadata() {
            return this.metadata;
        }

        public Class<?> type() {
            return this.type.type();
        }

        /**
         * Asks the locator for exactly this class rather than any subtype, and returns null when
         * no provider is available. Callers treat null as "cannot instantiate here" rather than as
         * an error.
         */
        public Servlet newInstance(InstanceLocator locator) {
            TypeQualifier<?> exact = TypeQualifier.type(this.type.type());
            InstanceProvider<?> provider = locator.select(exact);
            if (provider.isAvailable()) {
                return (Servlet) provider.get();
            }
            else {
                return null;
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("AnnotatedServlet [type=");
            builder.append(this.type);
            builder.append(", metadata=");
            builder.append(this.metadata);
            builder.append("]");
            return builder.toString();
        }
    }

    // Lazily turns DispatchableServlet type reflections into instances through the locator. Each
    // iterator() call starts a new pass, so instances are created again on every iteration.
    private static class AvailableServletsIterable implements Iterable<DispatchableServlet> {
        private final Iterable<TypeReflection<? extends DispatchableServlet>> items;
        private final InstanceLocator locator;
        private final Log log;

        AvailableServletsIterable(Log log, InstanceLocator locator,
                Iterable<TypeReflection<? extends DispatchableServlet>> items) {
            this.log = log;
            this.locator = locator;
            this.items = items;
        }

        @Override
        public Iterator<DispatchableServlet> iterator() {
            return new AvailableServletsIterator(log, this.locator, this.items.iterator());
        }
    }
    private static class AvailableServletsIterator
            extends M2NIterator<TypeReflection<? extends DispatchableServlet>, DispatchableServlet> {
        private final InstanceLocator locator;
        private final Log log;

        AvailableServletsIterator(Log log, InstanceLocator locator,
                Iterator<TypeReflection<? extends DispatchableServlet>> src) {
            super(src);
            this.log = log;
            this.locator = locator;
        }
        /**
         * Emits an instance only when the provider reports its dependencies satisfied. A
         * TypeDependencyNotAvailableException is logged at finest and the type is skipped, so one
         * unavailable type does not abort the whole choice.
         */
        @Override
        protected void process(TypeReflection<? extends DispatchableServlet> item) {
            try {
                TypeProvider<? extends DispatchableServlet> provider = item.using(this.locator);
                if (provider.dependenciesSatisfied()) {
                    DispatchableServlet instance = provider.get();
                    add(instance);
                }
            }
            catch (TypeDependencyNotAvailableException e) {
                log.finest(e);
            }
        }
    }
    // Wraps a failure raised while choosing through the cache so it can be logged with the request
    // URI. For a non-HTTP request the URI part is empty.
    private static class CannotChooseDispatcherException extends RuntimeException {
        private static final long serialVersionUID = 5913997427617210857L;

        public CannotChooseDispatcherException(ServletRequest request, Throwable cause) {
            super(processMessage(request), cause);
        }

        private static String processMessage(ServletRequest request) {
            String uri = request instanceof HttpServletRequest ? ((HttpServletRequest) request).getRequestURI() : "";
            return "ORDS could not choose Dispatcher for request " + uri;
        }
    }


    // Pairs the live locator and request so the cache loader can use them instead of the copies
    // reachable through the cache key.
    static final class LoadContext {
        final InstanceLocator locator;
        final ServletRequest request;

        LoadContext(InstanceLocator locator, ServletRequest request) {
            this.locator = locator;
            this.request = request;
        }
    }
    // Every annotated servlet type, in discovery order, with at most one entry per type.
    private final Set<AnnotatedServlet> annotated;

    // Types having at least one route whose path metadata reports overlaps. Such routes are
    // matched by annotatedWithOverlapsChooser inside load, not by byPath. A type with mixed routes
    // appears both here and in byPath.
    private final Set<AnnotatedServlet> annotatedWithOverlaps;
    private final DispatchableChooser<ServletRequest> annotatedWithOverlapsChooser;

    // Built with multiple targets allowed, so one pattern may map to several servlets, tried in
    // the order the match returns them.
    private final RoutePatternSet<AnnotatedServlet> byPath;

    // Keyed by the instantiator's type, so choose can find the reflection for a cached dispatcher
    // from its getClass().
    private final Map<Class<? extends DispatchableServlet>, TypeReflection<? extends DispatchableServlet>> dispatchableServlets;

    private final Log log;
    // Set only for the span of choose's cache access on the current thread. load reads it to reach
    // the request being served.
    private static final ThreadLocal<LoadContext> LOAD_CONTEXT = new ThreadLocal<>();

    // Shared "no match" result with a null dispatcher, returned whenever nothing applies.
    private static final ChosenDispatcher<ServletRequest> NO_MATCH =
            new ChosenDispatcher<ServletRequest>(DispatchScore.CANNOT_DISPATCH, null);

    private static final TypeQualifier<DispatchableServlet> PROVIDES_DISPATCHABLE_SERVLET = TypeQualifier.provides(DispatchableServlet.class);
    // Request attribute name carrying the servlet picked by matchesByPath. It is prefixed with
    // this class's name to avoid clashing with other attributes.
    private static final String NODE_ONLY_ROUTE_ATTRIBUTE = DispatchableServletsChooser.class.getName()
            + ".nodeOnlyRoute";
    private static final TypeQualifier<HttpServlet> PROVIDES_HTTP_SERVLET = TypeQualifier.provides(HttpServlet.class);

    private static final TypeQualifier<HttpServletBase> PROVIDES_HTTP_SERVLET_BASE = TypeQualifier.provides(HttpServletBase.class);

    // Values hold the dispatcher chosen for an earlier equal key. choose uses that dispatcher only
    // to identify which type to instantiate again with the current locator.
    private final LoadingCache<DispatcherRequest,ChosenDispatcher<ServletRequest>> dispatchableServletsCache;
    private static final TypeQualifier<Servlet> PROVIDES_SERVLET = TypeQualifier.provides(Servlet.class);

    @Inject
    public DispatchableServletsChooser(Log log, TypeLocator types, RoutePatterns routes,
            MetaDataFactory metadata, CacheConfigurations cacheConf) {
        this.log = log;
        Map<Class<? extends DispatchableServlet>, TypeReflection<? extends DispatchableServlet>> dispatchableServlets = new LinkedHashMap<>();

        Set<AnnotatedServlet> annotated = new LinkedHashSet<>();
        Set<AnnotatedServlet> annotatedWithOverlaps = new LinkedHashSet<>();
        RoutePatternSet.Builder<AnnotatedServlet> byPath = routes.patternSet(AnnotatedServlet.class)
                .allowMultipleTargets(true);

        // Queried in the order Servlet, HttpServlet, HttpServletBase. Because equality is by type,
        // a type found by more than one query is registered only on its first occurrence.
        Set<TypeReflection<? extends Servlet>> servlets = types.selectType(PROVIDES_SERVLET);
        for (TypeReflection<?> type: servlets) {
            add(type, metadata, annotated, byPath, annotatedWithOverlaps);
        }


        Set<TypeReflection<? extends HttpServlet>> httpServlets = types.selectType(PROVIDES_HTTP_SERVLET);
        for (TypeReflection<?> type: httpServlets) {
            add(type, metadata, annotated, byPath, annotatedWithOverlaps);
        }

        Set<TypeReflection<? extends HttpServletBase>> httpServletBases = types.selectType(PROVIDES_HTTP_SERVLET_BASE);
        for (TypeReflection<?> type: httpServletBases) {
            add(type, metadata, annotated, byPath, annotatedWithOverlaps);
        }


        // If two reflections share an instantiator type, the later one replaces the earlier in the
        // map.
        for (TypeReflection<? extends DispatchableServlet> type: types.selectType(PROVIDES_DISPATCHABLE_SERVLET)) {
            dispatchableServlets.put(type.instantiator().type(), type);
        }
        this.dispatchableServlets = dispatchableServlets;


        this.annotatedWithOverlaps = annotatedWithOverlaps;
        this.annotatedWithOverlapsChooser = new DispatchableChooser<ServletRequest>(log, annotatedWithOverlaps);
        this.annotated = annotated;
        this.byPath = byPath.build();
        // The loader is this.load. It runs only when choose calls get on a miss, by which time
        // every field above is assigned.
        this.dispatchableServletsCache = cacheConf
                .dispatchableServlets()
                .caffeineCacheBuilder()
                .build(key -> this.load(key));
    }

    /**
     * Get the set of annotated dispatchables.
     */
    public Set<AnnotatedServlet> annotated() {
        return this.annotated;
    }


    /**
     * Choose a {@link Dispatchable HTTP operation} for the specified
     * {@link ServletRequest} and {@link InstanceLocator}.
     * @return the selected {@link Dispatchable operation} or a non-matching result
     *   if none is suitable for the specified request.
     */
    public ChosenDispatcher<ServletRequest> choose(InstanceLocator locator, ServletRequest request) {
        // Without a locator nothing can be instantiated, so the method returns NO_MATCH without
        // touching routes or the cache.
        if (locator != null) {
            Services requestScope;
            // When matchesByPath stored a servlet, that choice is final. If it fails the full
            // canDispatch check or cannot be instantiated, the result is an
            // InternalServerException rather than a fallback to the other strategies.
            Object selectedNodeOnlyRoute = request.getAttribute(NODE_ONLY_ROUTE_ATTRIBUTE);
            if (selectedNodeOnlyRoute instanceof AnnotatedServlet) {
                AnnotatedServlet candidate = (AnnotatedServlet) selectedNodeOnlyRoute; 
                DispatchScore score = candidate.canDispatch(request);
                if (!score.isMatch()) {
                    throw new InternalServerException(); 
                }

                DispatchableServlet instance = newInstance(candidate, locator);
                if (instance == null) {
                    throw new InternalServerException();
                }

                return new ChosenDispatcher<>(score, instance);
            } 


            // Second strategy: the non-overlapping route patterns, which need no cache.
            ChosenDispatcher<ServletRequest> chosenByPath = chooseByPath(locator, request);
            if (chosenByPath.score().isMatch()) {
                return chosenByPath;
            }


            // The cache key is built from the locator and request; hits depend on
            // DispatcherRequest's equality.
            DispatcherRequest dispatcheRequest = DispatcherRequest.builder(locator, request).build();


            // Bound before any cache access and removed in finally, so load running on this thread
            // during get sees the live locator and request. An exception cannot leave a stale
            // context on a reused thread.
            bindLoadContext(locator, request);
            try {
                // getIfPresent never triggers load, so a hit is handled separately from a miss.
                ChosenDispatcher<ServletRequest> cached = this.dispatchableServletsCache.getIfPresent(dispatcheRequest);
                if (cached != null) {
                    Dispatchable<ServletRequest> candidate = cached.dispatcher();
                    // The cached score came from an earlier request with an equal key, so the new
                    // instance is scored again against this request. If that check fails, control
                    // falls out to NO_MATCH without reloading the cache.
                    if (candidate instanceof AnnotatedServlet) {
                        // Instantiate the servlet using the current locator:
                        DispatchableServlet servlet = newInstance((AnnotatedServlet) candidate, locator);
                        if (servlet != null) {

                            DispatchScore weighting = servlet.canDispatch(request);
                            if (weighting.isMatch()) {
                                return new ChosenDispatcher<>(weighting, servlet);
                            }
                        }
                    } else  {
                        // The cached dispatcher is a DispatchableServlet instance from
                        // chooseServlet. Its class finds the reflection, and a fresh instance is
                        // obtained from the current locator rather than reusing the cached object.
                        TypeReflection<? extends DispatchableServlet> item = this.dispatchableServlets.get(candidate.getClass());
                        if (item.instantiator().type().equals(candidate.getClass())) {
                            TypeProvider<? extends DispatchableServlet> provider = item.using(locator);
                            DispatchableServlet servlet = provider.get();
                            DispatchScore weighting = servlet.canDispatch(request);
                            if (weighting.isMatch()) {
                                return new ChosenDispatcher<>(weighting, servlet);
                            }
                        }
                    }


                } else {
                    try {
                        // On a miss, get runs load on this thread with the bound context. A null
                        // result from load is not stored in the cache, and the method ends with
                        // NO_MATCH.
                        ChosenDispatcher<ServletRequest> chosen = this.dispatchableServletsCache.get(dispatcheRequest);
                        if (chosen != null) {
                            if (chosen.dispatcher() instanceof AnnotatedServlet) {
                                // Instantiate the servlet using the current locator:
                                AnnotatedServlet candidate = (AnnotatedServlet) chosen.dispatcher();

                                DispatchableServlet servlet = newInstance(candidate, locator);
                                if (servlet != null) {
                                    // No re-scoring is needed because load has just scored this
                                    // very request.
                                    return new ChosenDispatcher<>(chosen.score(), servlet);
                                }
                            }
                            else {

                                Dispatchable<ServletRequest> candidate = chosen.dispatcher();

                                TypeReflection<? extends DispatchableServlet> item = this.dispatchableServlets.get(candidate.getClass());
                                if (item.instantiator().type().equals(candidate.getClass())) {
                                    TypeProvider<? extends DispatchableServlet> provider = item.using(locator);
                                    DispatchableServlet servlet = provider.get();
                                    if (servlet != null) {
                                        return new ChosenDispatcher<>(chosen.score(), servlet);
                                    }
                                }

                            }

                        }


                    } catch (CacheLoader.InvalidCacheLoadException e) {
                        // Treated as "no dispatcher", not as a failure.
                        return NO_MATCH;

                    } catch (ServletResponseException e) {
                        // Rethrown unchanged so the HTTP error response it carries reaches the
                        // caller.
                        throw e;

                    } catch (Exception e) {
                        // Any other failure is logged as a warning through the request-scoped Log
                        // and reported as no match, so a faulty candidate does not fail the
                        // request here.
                        requestScope = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
                        requestScope.acquire(Log.class).warning(new CannotChooseDispatcherException(request, e));
                        return NO_MATCH;
                    }
                }
            } finally {
                clearLoadContext();
            }
        }
        return NO_MATCH;
    }

    // Cache loader. It uses the thread-local context when it matches the key and otherwise falls
    // back to the key's own locator and request, with a warning. The overlap chooser runs first.
    // Example: it matches servlet A on an overlapping route with a PatternDispatchScore reporting
    // overlaps. If chooseServlet then matches DispatchableServlet B, B wins and is cached;
    // otherwise A is returned.
    public ChosenDispatcher<ServletRequest> load(DispatcherRequest dispatcherRequest) {
        final LoadContext context = matchingLoadContext(dispatcherRequest);
        final InstanceLocator locator = context != null ? context.locator : dispatcherRequest.locator;
        final ServletRequest request = context != null ? context.request : dispatcherRequest.request;
        if (context == null) {
            this.log.warning(
                    "DispatchableServletsChooser.load using DispatcherRequest key context instead of LOAD_CONTEXT for " + dispatcherRequest);
        }
        ChosenDispatcher<ServletRequest> chosen = this.annotatedWithOverlapsChooser.choose(request);
        if (chosen.score().isMatch()) {
            if (this.hasOverlaps(chosen)) {
                ChosenDispatcher<ServletRequest> maybeBetterCandidate = this.chooseServlet(locator, request);
                if (maybeBetterCandidate.score().isMatch()) {
                    return maybeBetterCandidate;
                }
            }
            return chosen;
        }
        // Reached only when no overlapping route matched. Any result whose score is not
        // CANNOT_DISPATCH is returned; otherwise null, which leaves the cache empty for this key.
        ChosenDispatcher<ServletRequest> choosen = this.chooseServlet(locator, request);
        if (choosen != null && !choosen.score().equals(DispatchScore.CANNOT_DISPATCH)) {

            return choosen;
        }
        return null;
    }

    /**
     * Choose a {@link Dispatchable HTTP operation} for the specified
     * {@link ServletRequest}, automatically retrieving the
     * {@link InstanceLocator} from the request attributes.
     * @return the selected {@link Dispatchable operation} or a non-matching result
     *   if none is suitable for the specified request.
     */
    public ChosenDispatcher<ServletRequest> choose(ServletRequest request) {
        // If the request has no locator attribute, locator is null and choose returns NO_MATCH.
        InstanceLocator locator = locator(request);
        return choose(locator, request);
    }

    public ChosenDispatcher<ServletRequest> chooseByPath(InstanceLocator locator, ServletRequest request) {
        // Overload that accepts every servlet type.
        return chooseByPath(locator, request, type -> true);
    }

    // Returns the first target that passes the predicate, matches fully and can be instantiated.
    // That is the first in match order, not the highest score. The request must be an
    // HttpServletRequest.
    public ChosenDispatcher<ServletRequest> chooseByPath(InstanceLocator locator, ServletRequest request,
            Predicate<Class<?>>typePredicate) {
        Objects.requireNonNull(typePredicate);
        HttpServletRequest req = (HttpServletRequest) request;
        MatchedTarget<AnnotatedServlet> candidates = this.byPath.choose(req);
        if (candidates != null) {
            for (AnnotatedServlet candidate: candidates.targets()) {
                if (!typePredicate.test(candidate.type())) {
                    continue;
                }
                DispatchScore weighting = candidate.canDispatch(request);
                if (weighting.isMatch()) {
                    // Instantiate the servlet using the current locator:
                    DispatchableServlet servlet = newInstance(candidate, locator);
                    if (servlet != null) {
                        return new ChosenDispatcher<ServletRequest>(weighting, servlet);
                    }
                }
            }
        }
        return NO_MATCH;
    }

    /**
     * Fast pre-filter for the expensive {@link #choose} path. Performs a route-only
     * match against annotated servlets and stores the matched annotated servlet as
     * a request attribute so a subsequent {@code choose()} call can instantiate it
     * directly (bypassing the cache and candidate chain iteration).
     *
     * @param request the HTTP request to check
     * @param typePredicate predicate to filter which servlet types are eligible
     * @return {@code true} if a matching servlet was found by path
     */
    public boolean matchesByPath(ServletRequest request, Predicate<Class<?>> typePredicate) {
        // The attribute is cleared first, so a selection left by an earlier call on the same
        // request cannot reach choose when this call finds nothing.
        Objects.requireNonNull(typePredicate);

        request.setAttribute(NODE_ONLY_ROUTE_ATTRIBUTE, null);

        MatchedTarget<AnnotatedServlet> candidates = this.byPath.choose((HttpServletRequest) request);
        if (candidates == null) {
            return false;
        }

        // Keeps the highest path-and-method score. Only a strictly greater match replaces the
        // current one, so among equal scores the earlier target wins.
        AnnotatedServlet selected = null;
        DispatchScore selectedScore = DispatchScore.CANNOT_DISPATCH;
        for (AnnotatedServlet candidate : candidates.targets()) {
            DispatchScore score = candidate.canDispatchPathAndMethod(request);
            if (score.isMatch() && score.compareTo(selectedScore) > 0) {
                selected = candidate;
                selectedScore = score;
            }
        }

        // The predicate is applied only to the winner. Example: A scores lower and B higher, both
        // matching; B is selected, and if the predicate rejects B's type the method returns false
        // even though A was eligible.
        if (selected != null && typePredicate.test(selected.type())) {
            request.setAttribute(NODE_ONLY_ROUTE_ATTRIBUTE, selected);
            return true;
        }

        return false;
    }

    // No work on lifecycle events; all state is built in the constructor.
    @Override
    public void shutdown() {
    }

    @Override
    public void startup() {

    }

    // Wraps a plain servlet with its metadata and the request's dependencies so it can take part
    // in dispatch.
    private DispatchableServlet adapt(DispatchableServletDependencies deps, DispatchMetaData metadata,
            Servlet servlet) {
        return new DispatchableServletAdaptor(metadata, servlet, deps);
    }

    // Only the first AnnotatedServlet for a type is processed. Each of its routes goes either to
    // the overlap set or to byPath, depending on that route's metadata.
    private void add(TypeReflection<?> type, MetaDataFactory metadata, Set<AnnotatedServlet> annotated,
            RoutePatternSet.Builder<AnnotatedServlet> byPath, Set<AnnotatedServlet> annotatedWithOverlaps) {
        DispatchMetaData servletMetadata = metadata.forType(type.type());
        AnnotatedServlet servlet = new AnnotatedServlet(type, servletMetadata);
        if (annotated.add(servlet)) {
            for (Iterator<Map.Entry<RoutePattern,PathTemplateMetaData>> iterator =
                    servletMetadata.routes().entries().iterator();iterator.hasNext();) {
                final Map.Entry<RoutePattern,PathTemplateMetaData> entry = iterator.next();
                final RoutePattern pattern = entry.getKey();
                final PathTemplateMetaData pathMetadata = entry.getValue();
                if (pathMetadata.hasOverlaps()) {
                    annotatedWithOverlaps.add(servlet);
                }
                else {
                    byPath.add(pattern, servlet);
                }
            }
        }
    }

    // Lazy view: nothing is instantiated until the returned iterable is iterated.
    private Iterable<? extends DispatchableServlet> available(
            Collection<TypeReflection<? extends DispatchableServlet>> collection, InstanceLocator locator) {
        return new AvailableServletsIterable(log, locator, collection);
    }


    // A new chooser is built on each call over a fresh lazy iterable. Instances are created
    // through the given locator as the chooser walks the types, skipping those with unmet
    // dependencies.
    private ChosenDispatcher<ServletRequest> chooseServlet(InstanceLocator locator, ServletRequest request) {
        final Iterable<? extends DispatchableServlet> available =
                available(this.dispatchableServlets.values(), locator);
        return new DispatchableChooser<ServletRequest>(log, available).choose(request);
    }

    // Only a PatternDispatchScore can report overlaps; any other score type counts as none.
    private boolean hasOverlaps(ChosenDispatcher<ServletRequest> chosen) {
        if (chosen.score() instanceof PatternDispatchScore) {
            final PatternDispatchScore score = (PatternDispatchScore) chosen.score();
            return score.hasOverlaps();
        }
        return false;
    }

    // Null when the request carries no locator attribute.
    private InstanceLocator locator(ServletRequest request) {
        return (InstanceLocator) request
                .getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
    }

    // Dependencies are resolved from the locator before the servlet. Returns null when the locator
    // cannot supply the servlet type, so callers can move on to other candidates.
    private DispatchableServlet newInstance(AnnotatedServlet candidate, InstanceLocator locator) {
        DispatchableServletDependencies deps =
                locator.select(DispatchableServletDependencies.class).get();
        Servlet servlet = candidate.newInstance(locator);
        if (servlet != null) {
            return adapt(deps, candidate.metadata, servlet);
        }
        return null;
    }


    // Replaces any context already bound on this thread.
    static void bindLoadContext(InstanceLocator locator, ServletRequest request) {
        LOAD_CONTEXT.set(new LoadContext(locator, request));
    }

    static void clearLoadContext() {
        LOAD_CONTEXT.remove();
    }

    // Returns the bound context only when it describes the key being loaded, so a context bound
    // for a different request is not used.
    private static LoadContext matchingLoadContext(DispatcherRequest dispatcherRequest) {
        final LoadContext context = LOAD_CONTEXT.get();
        return contextMatches(dispatcherRequest, context) ? context : null;
    }

    private static boolean contextMatches(DispatcherRequest dispatcherRequest, LoadContext context) {
        if (context == null || context.request == null) {
            return false;
        }
        // Rebuilds a key the same way choose does, so the context bound by choose equals the key
        // that choose passes to the cache.
        final DispatcherRequest contextRequest = DispatcherRequest.builder(context.locator, context.request).build();
        return dispatcherRequest.equals(contextRequest);
    }
}
