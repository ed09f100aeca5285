/*
 * Injects a call at the start of selected interface methods in compiled classes.
 * SwazzleClassVisitor keeps the rules whose interface the visited class declares. In each matching
 * concrete method it prepends a static hook call that receives this and all arguments. swazzle
 * applies the visitor to raw bytes, and the factory and AsmTasks register it with AGP for every
 * variant.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.*
import com.android.build.api.variant.*
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input
import org.objectweb.asm.*
import org.objectweb.asm.Opcodes.*
import java.io.Serializable

class ClassForwarderRule(val target: String, val method: String, val descriptor: String, val hookOwner: String) : Serializable

class SwazzleClassVisitor(private val rules: List<ClassForwarderRule>, next: ClassVisitor) : ClassVisitor(ASM9, next) {
    private var matching = rules

    override fun visit(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<String>?) {
        // Only interfaces listed directly on the class count, a null list matches nothing, and the
        // filter is redone for each class visited.
        matching = rules.filter { it.target in interfaces.orEmpty() }
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?): MethodVisitor {
        val next = super.visitMethod(access, name, descriptor, signature, exceptions)
        val rule = matching.find { it.method == name && it.descriptor == descriptor && access and ACC_ABSTRACT == 0 } ?: return next
        return object : MethodVisitor(ASM9, next) {
            override fun visitCode() {
                super.visitCode()
                visitVarInsn(ALOAD, 0)
                // Slots advance by argument size, so a long or double takes two; for
                // (Landroid/view/View;)V this loads slots 0 and 1.
                Type.getArgumentTypes(descriptor).fold(1) { slot, arg -> visitVarInsn(arg.getOpcode(ILOAD), slot); slot + arg.size }
                // The hook descriptor gains the target as its first parameter and returns void:
                // (Landroid/view/View;)V becomes
                // (Landroid/view/View$OnClickListener;Landroid/view/View;)V.
                visitMethodInsn(INVOKESTATIC, rule.hookOwner, name, descriptor.replace("(", "(L${rule.target};").replaceAfter(')', "V"), false)
            }

            override fun visitMaxs(maxStack: Int, maxLocals: Int) =
                super.visitMaxs(maxOf(maxStack, Type.getArgumentsAndReturnSizes(descriptor) shr 2), maxLocals)
        }
    }
}

fun swazzle(bytes: ByteArray, rules: List<ClassForwarderRule>) = ClassWriter(0).also { ClassReader(bytes).accept(SwazzleClassVisitor(rules, it), 0) }.toByteArray()

interface SwazzleParameters : InstrumentationParameters {
    @get:Input
    val rules: ListProperty<ClassForwarderRule>
}

abstract class SwazzleClassVisitorFactory : AsmClassVisitorFactory<SwazzleParameters> {
    private val rules get() = parameters.get().rules.get()

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor) = SwazzleClassVisitor(rules, nextClassVisitor)

    override fun isInstrumentable(classData: ClassData) = rules.any { it.target.replace('/', '.') in classData.interfaces }
}

object AsmTasks {
    fun registerAsmTasks(project: Project, cfg: Lazy<List<ClassForwarderRule>>) =
        project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java).run {
            onVariants(selector().all()) { it.instrumentation.transformClassesWith(SwazzleClassVisitorFactory::class.java, InstrumentationScope.ALL) { it.rules.set(cfg.value) } }
        }
}
