// Stand-in for the monitoring agent's start and weaver: joins the plug-in's @Weaving classes to the
// classes of the same name as they load.
package valvadex.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Agent {

    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";

    /** The agent option is the plug-in jar's path. */
    public static void premain(String pluginJar, Instrumentation inst) throws IOException {
        JarFile jar = new JarFile(pluginJar);
        final Map<String, ClassNode> weavings = new HashMap<String, ClassNode>();
        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
            JarEntry entry = e.nextElement();
            if (!entry.getName().endsWith(".class")) continue;
            ClassNode node = new ClassNode();
            try (InputStream in = jar.getInputStream(entry)) {
                new ClassReader(in).accept(node, 0);
            }
            if (hasWeaving(node)) weavings.put(node.name, node);
        }
        inst.appendToSystemClassLoaderSearch(jar);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                ClassNode weaving = weavings.get(name);
                if (weaving == null) return null;
                try {
                    return weave(bytes, weaving);
                } catch (Throwable t) {
                    Logger.println("Weaver", "weave error " + name + " " + t);
                    return null;
                }
            }
        });
    }

    private static boolean hasWeaving(ClassNode node) {
        for (List<AnnotationNode> list : Arrays.asList(node.visibleAnnotations, node.invisibleAnnotations)) {
            if (list == null) continue;
            for (AnnotationNode a : list) {
                if (WEAVING.equals(a.desc)) return true;
            }
        }
        return false;
    }

    /** Returns the woven class, or null to leave it as it is. */
    static byte[] weave(byte[] bytes, ClassNode weaving) {
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        boolean changed = false;
        for (MethodNode wm : weaving.methods) {
            if (wm.name.startsWith("<")) continue;
            MethodNode orig = findMethod(target, wm.name, wm.desc);
            boolean callsOrigin = callsOrigin(wm);
            if (orig != null && callsOrigin) {
                MethodNode woven = copy(wm, orig.access, orig.signature);
                orig.name = orig.name + "$origin";
                orig.access = (orig.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
                replaceOriginCalls(target, woven, orig.name);
                target.methods.add(woven);
                changed = true;
            }
        }
        if (!changed) return null;
        for (MethodNode wm : weaving.methods) {
            if (!wm.name.startsWith("<") && !callsOrigin(wm) && findMethod(target, wm.name, wm.desc) == null) {
                target.methods.add(copy(wm, wm.access, wm.signature));
            }
        }
        for (FieldNode f : weaving.fields) {
            if (findField(target, f.name) == null) {
                target.fields.add(new FieldNode(f.access, f.name, f.desc, f.signature, f.value));
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    private static MethodNode copy(MethodNode from, int access, String signature) {
        String[] exceptions = from.exceptions.toArray(new String[0]);
        MethodNode to = new MethodNode(Opcodes.ASM9, access, from.name, from.desc, signature, exceptions);
        from.accept(to);
        return to;
    }

    private static boolean callsOrigin(MethodNode m) {
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof MethodInsnNode && ORIGIN.equals(((MethodInsnNode) insn).owner)) return true;
        }
        return false;
    }

    /** Each OriginMethod.call() becomes a call of the original with this and the arguments. */
    private static void replaceOriginCalls(ClassNode target, MethodNode woven, String originName) {
        boolean isStatic = (woven.access & Opcodes.ACC_STATIC) != 0;
        boolean itf = (target.access & Opcodes.ACC_INTERFACE) != 0;
        for (AbstractInsnNode insn : woven.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode) || !ORIGIN.equals(((MethodInsnNode) insn).owner)) continue;
            InsnList call = new InsnList();
            int slot = 0;
            if (!isStatic) call.add(new VarInsnNode(Opcodes.ALOAD, slot++));
            for (Type arg : Type.getArgumentTypes(woven.desc)) {
                call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                slot += arg.getSize();
            }
            call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, target.name, originName, woven.desc, itf));
            if (Type.getReturnType(woven.desc) == Type.VOID_TYPE) call.add(new InsnNode(Opcodes.ACONST_NULL));
            woven.instructions.insert(insn, call);
            woven.instructions.remove(insn);
        }
    }

    private static MethodNode findMethod(ClassNode node, String name, String desc) {
        for (MethodNode m : node.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) return m;
        }
        return null;
    }

    private static FieldNode findField(ClassNode node, String name) {
        for (FieldNode f : node.fields) {
            if (f.name.equals(name)) return f;
        }
        return null;
    }
}
