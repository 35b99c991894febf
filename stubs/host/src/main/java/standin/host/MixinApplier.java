// Host part: runs a client mixin's @Inject(at = HEAD) handlers the way Mixin would, with the
// target object's fields behind the mixin's @Shadow fields.
package standin.host;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

final class MixinApplier {
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    private MixinApplier() {}

    /** Calls, before the target method runs, every HEAD handler that the mixins inject into it. */
    static void runHeadInjections(Object target, String methodName, Object... args) throws Exception {
        for (String name : ModLoader.CLIENT_MIXINS) {
            Class<?> mixin = Class.forName(name);
            Mixin ann = mixin.getAnnotation(Mixin.class);
            boolean targets = false;
            for (Class<?> c : ann.value()) targets |= c == target.getClass();
            if (!targets) continue;
            Object self = instance(mixin);
            for (Field f : mixin.getDeclaredFields()) {
                if (!f.isAnnotationPresent(Shadow.class)) continue;
                Field tf = target.getClass().getDeclaredField(f.getName());
                tf.setAccessible(true);
                f.setAccessible(true);
                // Shadow fields get a copy of the target's values once per call. Writes to them in
                // a handler never reach the target, unlike real Mixin, where the handler runs
                // inside the target itself.
                f.set(self, tf.get(target));
            }
            for (Method m : mixin.getDeclaredMethods()) {
                Inject inj = m.getAnnotation(Inject.class);
                if (inj == null) continue;
                boolean head = false;
                for (At at : inj.at()) head |= at.value().equals("HEAD");
                boolean named = false;
                for (String t : inj.method()) named |= t.equals(methodName) || t.startsWith(methodName + "(");
                if (!head || !named) continue;
                Object[] full = new Object[args.length + 1];
                System.arraycopy(args, 0, full, 0, args.length);
                full[args.length] = new CallbackInfo(methodName, false);
                m.setAccessible(true);
                m.invoke(self, full);
            }
        }
    }

    /** A mixin class is abstract; a concrete subclass made at run time stands for the merged target. */
    private static synchronized Object instance(Class<?> mixin) throws Exception {
        Object existing = INSTANCES.get(mixin);
        if (existing != null) return existing;
        String superName = Type.getInternalName(mixin);
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, superName + "$Applied", null, superName, null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        cw.visitEnd();
        Class<?> applied = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(cw.toByteArray());
        Object o = applied.getConstructor().newInstance();
        INSTANCES.put(mixin, o);
        return o;
    }
}
