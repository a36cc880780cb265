// Stand-in for expo-modules-core's Module and ModuleDefinition (npm only): the definition DSL with
// the members this app's Expo modules use, Name and a synchronous Function without arguments.
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinitionData
}

/** A module's JavaScript name and its functions by name. */
class ModuleDefinitionData(val name: String, val functions: Map<String, () -> Any?>)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val functions = LinkedHashMap<String, () -> Any?>()

  fun Name(name: String) { this.name = name }

  fun Function(name: String, body: () -> Any?) { functions[name] = body }

  fun build() = ModuleDefinitionData(requireNotNull(name) { "an Expo module needs a Name" }, functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
