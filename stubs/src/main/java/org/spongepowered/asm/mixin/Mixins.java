// Stand-in for the Mixin library's configuration entry point. Instead of weaving bytecode, it reads a
// mixin configuration, makes one instance of each mixin (a generated subclass, as mixin classes are
// abstract) and runs its @Inject(at = @At("HEAD")) handlers when a target method starts.
package org.spongepowered.asm.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private static final Map<String, List<Handler>> HEAD_HANDLERS = new ConcurrentHashMap<>();

    private Mixins() {
    }

    /** Applies the mixins of a configuration file on the class path ("mixins" and "client" lists). */
    public static void addConfiguration(String resource) {
        try (InputStream input = Mixins.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("Mixin configuration " + resource + " not found");
            }
            JsonObject config = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            String mixinPackage = config.get("package").getAsString();
            for (String list : new String[] {"mixins", "client"}) {
                if (config.has(list)) {
                    for (JsonElement name : config.getAsJsonArray(list)) {
                        apply(Class.forName(mixinPackage + "." + name.getAsString()));
                    }
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Could not apply " + resource, exception);
        }
    }

    /** Runs the handlers injected at the head of a target method; true when one cancelled it. */
    public static boolean runHead(Object target, String method, Object... arguments) {
        for (Handler handler : HEAD_HANDLERS.getOrDefault(target.getClass().getName() + "." + method, List.of())) {
            CallbackInfo callback = new CallbackInfo(method, handler.cancellable());
            Object[] handlerArguments = Arrays.copyOf(arguments, arguments.length + 1);
            handlerArguments[arguments.length] = callback;
            try {
                handler.method().invoke(handler.mixin(), handlerArguments);
            } catch (InvocationTargetException exception) {
                throw exception.getCause() instanceof RuntimeException runtime ? runtime
                        : new IllegalStateException(exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
            if (callback.isCancelled()) {
                return true;
            }
        }
        return false;
    }

    /** Forgets every applied mixin, so the stand-in game can load the mod afresh. */
    public static void clearAll() {
        HEAD_HANDLERS.clear();
    }

    private static void apply(Class<?> mixinClass) throws Exception {
        Object mixin = new ByteBuddy().subclass(mixinClass).make()
                .load(mixinClass.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(
                        MethodHandles.privateLookupIn(mixinClass, MethodHandles.lookup())))
                .getLoaded().getDeclaredConstructor().newInstance();
        for (Class<?> target : mixinClass.getAnnotation(Mixin.class).value()) {
            for (Method method : mixinClass.getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                if (inject == null || !"HEAD".equals(inject.at().value())) {
                    continue;
                }
                method.setAccessible(true);
                for (String name : inject.method()) {
                    HEAD_HANDLERS.computeIfAbsent(target.getName() + "." + name, key -> new CopyOnWriteArrayList<>())
                            .add(new Handler(mixin, method, inject.cancellable()));
                }
            }
        }
    }

    private record Handler(Object mixin, Method method, boolean cancellable) {
    }
}
