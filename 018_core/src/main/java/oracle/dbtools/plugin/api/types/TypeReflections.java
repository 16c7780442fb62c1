/*
 * Builds and holds the container's catalogue of types. discover scans the class folders on the
 * class path and the location this class was loaded from, prefiltering class files by searching
 * their bytes for the @Provides descriptor. It loads the candidates without initialising them,
 * keeps the annotated ones, then expands concrete modules into the types and modules they declare.
 * The constructor sorts once, and selectType, iteration and singletons all walk that same order.
 */
package oracle.dbtools.plugin.api.types;

import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The known types, in priority order: lower rings first, then higher values, then by name.
 */
public final class TypeReflections implements TypeLocator, Iterable<TypeReflection<?>> {
    /**
     * The annotation type in class-file descriptor form, e.g. Lpkg/Name;, which appears in the
     * constant pool of any class that uses or refers to the annotation.
     */
    private static final byte[] PROVIDES = ("L" + Provides.class.getName().replace('.', '/') + ";")
            .getBytes(StandardCharsets.UTF_8);

    private final List<TypeReflection<?>> types;

    private TypeReflections(Set<TypeReflection<?>> types) {
        List<TypeReflection<?>> sorted = new ArrayList<>(types);
        // Sorts by ring ascending, then priority descending, then class name, so ties fall to name
        // order. For example, (ring 0, priority 10) precedes (ring 0, priority 5), which precedes
        // (ring 1, priority 100).
        sorted.sort(Comparator.<TypeReflection<?>>comparingInt(TypeReflection::ring)
                .thenComparing(Comparator.<TypeReflection<?>>comparingInt(TypeReflection::priority).reversed())
                .thenComparing(t -> t.type().getName()));
        this.types = sorted;
    }

    public static TypeReflections of(Iterable<Class<?>> classes) {
        Set<TypeReflection<?>> types = new LinkedHashSet<>();
        for (Class<?> type : classes) {
            types.add(new TypeReflection<>(type));
        }
        return new TypeReflections(types);
    }

    /**
     * Every {@link Provides} class of the program and of the class folders on the class path, with the types of the
     * {@link DependencyInjectionModule}s among them and of the modules they require.
     */
    public static TypeReflections discover(ClassLoader loader) throws IOException {
        Set<Class<?>> found = new LinkedHashSet<>();
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            // folders of classes, such as the tests'; of the jars only the program's own, below
            if (Files.isDirectory(Paths.get(entry))) {
                roots.add(Paths.get(entry));
            }
        }
        try {
            // This location may be a folder or a jar, and classNames handles both kinds. A failure
            // to turn it into a path is rethrown as IOException.
            roots.add(Paths.get(TypeReflections.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | SecurityException e) {
            throw new IOException(e);
        }
        for (Path root : roots) {
            for (String name : classNames(root)) {
                try {
                    // Passing false leaves static initialisers unrun, so scanning does not execute
                    // the classes it inspects.
                    Class<?> type = Class.forName(name, false, loader);
                    // The byte search only shows that the name appears somewhere in the class, so
                    // the annotation itself is checked after loading.
                    if (type.isAnnotationPresent(Provides.class)) {
                        found.add(type);
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // a class whose own dependencies are absent is not provided
                }
            }
        }
        Set<Class<?>> all = new LinkedHashSet<>(found);
        for (Class<?> type : found) {
            // Abstract modules are skipped because they cannot be instantiated.
            if (DependencyInjectionModule.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                // Each top-level module gets its own seen set, so a module shared by two roots is
                // instantiated again. Its contributions merge into the set without duplicates.
                addModule(type.asSubclass(DependencyInjectionModule.class), all, new LinkedHashSet<>());
            }
        }
        return of(all);
    }

    private static void addModule(Class<? extends DependencyInjectionModule> type, Set<Class<?>> into,
            Set<Class<?>> seen) {
        if (!seen.add(type)) {
            return;
        }
        try {
            // A no-argument constructor is required and may be private, hence setAccessible. Any
            // reflective failure aborts discovery with IllegalStateException.
            java.lang.reflect.Constructor<? extends DependencyInjectionModule> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            DependencyInjectionModule module = c.newInstance();
            for (TypeReflection<?> t : module.types()) {
                into.add(t.type());
            }
            for (Class<? extends DependencyInjectionModule> required : module.dependencies().modules()) {
                // A required module is itself added as a type, even if the scan did not find it,
                // before its own contents are expanded.
                into.add(required);
                addModule(required, into, seen);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load module " + type.getName(), e);
        }
    }

    /**
     * The names of the classes under a class-path root that refer to {@link Provides}.
     */
    private static List<String> classNames(Path root) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Iterator<Path> it = files.iterator(); it.hasNext();) {
                    Path file = it.next();
                    if (file.toString().endsWith(".class") && mentionsProvides(Files.readAllBytes(file))) {
                        String relative = root.relativize(file).toString().replace(java.io.File.separatorChar, '/');
                        // The path relative to the root, minus ".class" (6 characters), with
                        // separators turned into dots; for example, root/a/b/C.class gives a.b.C.
                        names.add(relative.substring(0, relative.length() - 6).replace('/', '.'));
                    }
                }
            }
        } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
            // Jar entry names always use '/', so only the suffix strip and the slash-to-dot step
            // are needed. A root that is neither a folder nor a jar yields no names.
            try (JarFile jar = new JarFile(root.toFile())) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (mentionsProvides(in.readAllBytes())) {
                                String name = entry.getName();
                                names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                }
            }
        }
        return names;
    }

    private static boolean mentionsProvides(byte[] bytes) {
        // Naive substring search: at each start offset the pattern is compared byte by byte,
        // moving to the next offset on the first mismatch. A class file shorter than the pattern
        // makes the bound negative, so the loop never runs and the answer is false.
        outer:
        for (int i = 0; i <= bytes.length - PROVIDES.length; i++) {
            for (int j = 0; j < PROVIDES.length; j++) {
                if (bytes[i + j] != PROVIDES[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> qualifier) {
        Set<TypeReflection<? extends T>> result = new LinkedHashSet<>();
        // Walks the sorted list, so the result set keeps priority order.
        for (TypeReflection<?> type : types) {
            if (type.matches(qualifier)) {
                result.add((TypeReflection<? extends T>) type);
            }
        }
        return result;
    }

    /**
     * The values of the static {@link Named} fields of the known types, such as the declared
     * configuration settings, each under its name.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Instances singletons() {
        List<Instances.Qualified<?>> result = new ArrayList<>();
        for (TypeReflection<?> type : types) {
            // Only fields declared on the class itself are read; an inherited field is read only
            // if its declaring class is itself a known type.
            for (Field field : type.type().getDeclaredFields()) {
                Named named = field.getAnnotation(Named.class);
                if (named != null && Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        // Reading a static field initialises its declaring class if it has not
                        // been initialised already, which runs its static initialiser.
                        Object value = field.get(null);
                        // Null fields are skipped. Each value is qualified by its runtime class
                        // and by the field's @Named value.
                        if (value != null) {
                            result.add(new Instances.Qualified(TypeQualifier.named(value.getClass(), named.value()), value));
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return new Instances(result);
    }

    @Override
    public Iterator<TypeReflection<?>> iterator() {
        return types.iterator();
    }
}
