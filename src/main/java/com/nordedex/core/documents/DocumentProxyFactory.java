/*
 * Generates, caches and instantiates subclasses of a document class whose chosen public methods
 * forward to another object. createProxy matches each given method to a non-final public
 * superclass method, gets the generated class for that superclass and method list, and fills two
 * public fields with the target and the methods. Each generated method fetches its method by a
 * fixed index, boxes its arguments and calls invoke on the target. getTarget reads the target
 * back.
 */
package com.nordedex.core.documents;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Creates an instance of a document class whose chosen methods are handed to another object (the
 * annotated document), e.g. so that a loaded plugin document reports the name of its wrapper.
 * The subclass is generated with ASM, since document classes are classes, not interfaces.
 */
public final class DocumentProxyFactory {
    /**
     * These fields are public in the generated class because createProxy and getTarget reach them
     * through getField, which finds only public fields.
     */
    private static final String TARGET_FIELD = "proxyTarget";
    private static final String METHODS_FIELD = "proxyMethods";

    /**
     * The key is the superclass followed by the matched superclass methods in order, so the same
     * methods in another order define a second class.
     */
    private static final Map<List<Object>, Class<?>> proxyClasses = new ConcurrentHashMap<List<Object>, Class<?>>();

    private DocumentProxyFactory() {
    }

    /**
     * @param superClass the class to instantiate; needs a public no-argument constructor
     * @param overrides  methods of target; the superClass methods with the same name and parameters call these instead
     * @param target     the object the overridden methods are called on
     * @return a new instance of a subclass of superClass
     */
    public static Object createProxy(Class<?> superClass, Method[] overrides, Object target) {
        List<Method> methods = new ArrayList<Method>();
        List<Object> key = new ArrayList<Object>();
        key.add(superClass);
        for (Method override : overrides) {
            Method overridden;
            try {
                // getMethod sees only public methods, inherited ones included; a name and
                // parameter list with no match is skipped without error.
                overridden = superClass.getMethod(override.getName(), override.getParameterTypes());
            } catch (NoSuchMethodException e) {
                continue;
            }
            if (Modifier.isFinal(overridden.getModifiers())) {
                continue;
            }
            methods.add(override);
            key.add(overridden);
        }
        // The key names superclass methods, so targets of different classes can share a generated
        // class, because each forwarded method indexes the instance's own method array, built in
        // key order. computeIfAbsent defines the class once per key.
        Class<?> proxyClass = proxyClasses.computeIfAbsent(key, k -> defineProxyClass(superClass, methods));
        try {
            // The superclass constructor runs here, before the fields are set, so any forwarded
            // method it calls finds them null.
            Object proxy = proxyClass.getConstructor().newInstance();
            proxyClass.getField(TARGET_FIELD).set(proxy, target);
            proxyClass.getField(METHODS_FIELD).set(proxy, methods.toArray(new Method[0]));
            return proxy;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create a proxy of " + superClass.getName(), e);
        }
    }

    /**
     * @return the object whose methods a proxy made here calls, or null if object is no such proxy
     */
    public static Object getTarget(Object object) {
        if (!object.getClass().getName().endsWith("_DocumentProxy")) {
            return null;
        }
        try {
            return object.getClass().getField(TARGET_FIELD).get(object);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Called by the generated methods: calls the override on the target, passing its exceptions on.
     */
    public static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause gives proxy callers the override's own exception; the JVM does
            // not check declared exceptions, so a checked one passes out of the generated method
            // unchanged.
            throw e.getCause();
        }
    }

    private static Class<?> defineProxyClass(Class<?> superClass, List<Method> methods) {
        String superName = Type.getInternalName(superClass);
        // Slashes are kept, so superclass a/b/Doc gives DynGeneratedClass_a/b/Doc_DocumentProxy,
        // with binary name DynGeneratedClass_a.b.Doc_DocumentProxy, in a package other than the
        // superclass's.
        String name = "DynGeneratedClass_" + superName + "_DocumentProxy"; // the prefix tells the serializers to write the real class
        // COMPUTE_MAXS supplies stack and local sizes, hence visitMaxs(0, 0); no stack map frames
        // are computed, which the branch-free generated code does not need.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, superName, null);
        cw.visitField(Opcodes.ACC_PUBLIC, TARGET_FIELD, "Ljava/lang/Object;", null, null).visitEnd();
        cw.visitField(Opcodes.ACC_PUBLIC, METHODS_FIELD, "[Ljava/lang/reflect/Method;", null, null).visitEnd();

        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();

        for (int i = 0; i < methods.size(); i++) {
            Method override = methods.get(i);
            Method overridden;
            try {
                // The method is looked up again because the list holds the target's methods;
                // createProxy already found each one, so this is not expected to fail.
                overridden = superClass.getMethod(override.getName(), override.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
            Type[] argumentTypes = Type.getArgumentTypes(overridden);
            Type returnType = Type.getReturnType(overridden);
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, overridden.getName(), Type.getMethodDescriptor(overridden), null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, name, METHODS_FIELD, "[Ljava/lang/reflect/Method;");
            mv.visitLdcInsn(i);
            mv.visitInsn(Opcodes.AALOAD);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, name, TARGET_FIELD, "Ljava/lang/Object;");
            mv.visitLdcInsn(argumentTypes.length);
            mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
            // Slot 0 is this, and long and double take two slots each, so (int, long, String)
            // loads from slots 1, 2 and 4.
            int slot = 1;
            for (int a = 0; a < argumentTypes.length; a++) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(a);
                mv.visitVarInsn(argumentTypes[a].getOpcode(Opcodes.ILOAD), slot);
                box(mv, argumentTypes[a]);
                mv.visitInsn(Opcodes.AASTORE);
                slot += argumentTypes[a].getSize();
            }
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(DocumentProxyFactory.class), "invoke",
                    "(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
            // For void the result of invoke is dropped; otherwise it is cast and, for primitives,
            // unboxed, so a null result for a primitive return throws NullPointerException.
            if (returnType.getSort() == Type.VOID) {
                mv.visitInsn(Opcodes.POP);
                mv.visitInsn(Opcodes.RETURN);
            } else {
                unbox(mv, returnType);
                mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
            }
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        cw.visitEnd();
        byte[] bytes = cw.toByteArray();
        // A new loader is made per generated class, with the superclass's loader as parent so the
        // superclass resolves; defineClass takes the dotted binary name.
        ClassLoader parent = superClass.getClassLoader();
        return new ClassLoader(parent) {
            Class<?> define() {
                return defineClass(name.replace('/', '.'), bytes, 0, bytes.length, superClass.getProtectionDomain());
            }
        }.define();
    }

    /**
     * Indexed by Type.getSort(); sorts from Type.ARRAY up are references needing no wrapper, and
     * entry 0 stays null since void never reaches box or unbox.
     */
    private static final String[][] WRAPPERS = {
            // sort order of Type: VOID, BOOLEAN, CHAR, BYTE, SHORT, INT, FLOAT, LONG, DOUBLE
            null, {"java/lang/Boolean", "booleanValue"}, {"java/lang/Character", "charValue"}, {"java/lang/Byte", "byteValue"},
            {"java/lang/Short", "shortValue"}, {"java/lang/Integer", "intValue"}, {"java/lang/Float", "floatValue"},
            {"java/lang/Long", "longValue"}, {"java/lang/Double", "doubleValue"}};

    private static void box(MethodVisitor mv, Type type) {
        if (type.getSort() >= Type.ARRAY) {
            return;
        }
        String wrapper = WRAPPERS[type.getSort()][0];
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper, "valueOf", "(" + type.getDescriptor() + ")L" + wrapper + ";", false);
    }

    private static void unbox(MethodVisitor mv, Type type) {
        // For example, an int return is cast to Integer and then unwrapped with intValue()I;
        // reference returns only get a cast.
        if (type.getSort() >= Type.ARRAY) {
            mv.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
            return;
        }
        String[] wrapper = WRAPPERS[type.getSort()];
        mv.visitTypeInsn(Opcodes.CHECKCAST, wrapper[0]);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, wrapper[0], wrapper[1], "()" + type.getDescriptor(), false);
    }
}
