/*
 * Holds a fixed set of composable lambda objects that screen code can pass as content slots
 * instead of creating a fresh lambda on each composition. Each field is built once through
 * composableLambdaInstance with a numeric group key and a false tracked flag. It is then cast to
 * the Function2 or Function3 shape its callers invoke, either with no receiver or with a RowScope,
 * ColumnScope or LazyItemScope receiver. The fields share no mutable state and need no call order,
 * and all 105 are created together when the object is first touched. Each block takes its
 * arguments and returns Unit without using any of them.
 */
package com.renraro.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances, each registered with its own group key.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ScreensKt` {
  /**
   * LazyItemScope is the receiver a lazy list hands to each item's content. A call such as
   * lambda_1(scope, composer, 0) opens a group under key -1362732757, runs the block, and returns
   * Unit. The cast only narrows the declared type: the JVM cannot check generic arguments at run
   * time, which is why the object suppresses UNCHECKED_CAST.
   */
  internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -1362732757, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * RowScope receivers match the content parameter of row-shaped containers, where modifiers such
   * as weight come from the receiver. The false argument is the tracked flag, so the instance does
   * not record the scopes that read it. That recording would only matter if its block were
   * replaced after creation.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -361651047, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Changing any key changes the group Compose opens when the lambda runs. On the next composition
   * the content at that call site is then treated as new, and any state remembered inside it is
   * dropped. Keys are best left as they are unless that reset is wanted.
   */
  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      4617046, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Negative keys such as -2070317149 are ordinary Int values, and group keys are compared as
   * whole 32-bit numbers, so the sign has no separate meaning.
   */
  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -2070317149, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Function2<Composer, Int, Unit> is the shape for content with no receiver, invoked as
   * lambda_5(composer, changed). The Int is the change bitmask Compose passes along composable
   * calls, and this block ignores it together with the composer. Passing 0 or any other value
   * gives the same Unit result.
   */
  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
      754083160, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  /**
   * The field is a val on a Kotlin object, so every read returns the same instance. A caller
   * passing lambda_6 as item content therefore supplies an identical reference on each
   * recomposition, and an equality check on that parameter finds no change.
   */
  internal val lambda_6: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      1705999041, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_7: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -166981790, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Each key is written out per field rather than computed from the field's position. Inserting,
   * removing or reordering fields leaves the other lambdas' group keys unchanged.
   */
  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      450031921, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1864278974, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Object initialization runs every initializer in declaration order on the first access to any
   * member. Reading only lambda_10 still allocates all 105 instances. The JVM runs that
   * initialization once per loaded class, and later reads see the finished values.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -232865635, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
      240653308, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  /**
   * lambda_12, lambda_13 and lambda_14 share one signature yet stay separate objects with
   * different keys. Swapping one for another at a call site changes the group key used there, even
   * though the blocks behave the same.
   */
  internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1932210497, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      235521998, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      395343261, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1443802850, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  /**
   * The cast is checked here only against the raw Function2 interface. A wrong type argument in
   * the target type would therefore not be reported at this line when the object initializes.
   */
  internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1036898800, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -999903577, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  /**
   * The internal modifier limits these fields to code in the same module, so renaming or removing
   * a field can only affect readers inside that module.
   */
  internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      255906134, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1169513255, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -519951149, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1020521028, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
      317971227, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1895097809, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  /**
   * lambda_24 is invoked once per item when a lazy list uses it as item content, for example
   * lambda_24(itemScope, composer, 0) for each visible item. Every call runs the same shared
   * instance under key 1461217909.
   */
  internal val lambda_24: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      1461217909, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1572366345, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -152475893, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1715138288, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      825962105, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -2145044496, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The returned ComposableLambda also implements function interfaces of other arities. This field
   * is typed as the three-argument form, so callers can only invoke it with a receiver, a composer
   * and the change mask.
   */
  internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      730598769, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -689299206, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1792642689, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -495810608, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1229377643, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1589837354, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1881113816, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -2061476681, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1650206524, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(
      106607565, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  /**
   * Three consecutive no-receiver fields, lambda_38, lambda_39 and lambda_40, differ only in their
   * keys. Each opens a distinct group when invoked, so using two of them side by side at one level
   * gives Compose two separate groups rather than one repeated group.
   */
  internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1978185924, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      86228595, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1993336444, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1525887521, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_44: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1197992135, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1513422924, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      2019696861, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1911890893, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -241617918, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -739941881, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(
      564940203, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  /**
   * The RowScope receiver is passed in but never read by the block. An invocation inside a row
   * places no children and leaves that row's measured content unchanged by this slot.
   */
  internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      793634978, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1737002355, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -107444978, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -522771795, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1792794510, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -699057889, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(
      992996602, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(
      802996553, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1024258383, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1683750240, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -173740869, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_62: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1036665206, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  /**
   * lambda_63 follows the same LazyItemScope pattern as lambda_1. A call lambda_63(scope,
   * composer, 0) opens key -111219454 and returns Unit without reading the item scope.
   */
  internal val lambda_63: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -111219454, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1550567595, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_65 is the only field with a ColumnScope receiver, the scope given to column-shaped
   * content. It is built the same way as the others, with key 1813085827 and tracked false.
   */
  internal val lambda_65: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
      1813085827, false) { _: ColumnScope, _: Composer, _: Int -> } as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_66: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      1208366389, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_67: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      1715797714, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(
      2143837937, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1513948390, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -593218193, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -882038667, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_72, lambda_73 and lambda_74 are consecutive LazyItemScope fields with keys -1085522181,
   * -1603729244 and 1368059106. They are interchangeable in shape but not in group identity.
   */
  internal val lambda_72: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -1085522181, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_73: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -1603729244, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_74: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      1368059106, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1751468239, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_76: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      44880160, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      607503553, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1692291222, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_79: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1007732778, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1481855853, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The run of RowScope fields from lambda_77 to lambda_83 gives seven independent instances. Each
   * is created eagerly with the rest, even if a screen reads only one of them.
   */
  internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -699643867, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -481861073, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1512449986, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1034867779, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(
      54017108, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(
      965722571, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_87: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1116866120, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_88: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      940044361, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Because construction happens inside the object's initializer, an exception thrown by
   * composableLambdaInstance would fail the whole object's initialization. Every field would then
   * become unusable, not just the one being built.
   */
  internal val lambda_89: Function2<Composer, Int, Unit> = composableLambdaInstance(
      168526628, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_90: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -224472317, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_91: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      533270679, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_92: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1704786136, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1818663427, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      2101041647, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(
      927716552, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_96: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1295857843, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1113416132, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_98: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1106390424, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_99: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1176429959, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_100 ends a run of five consecutive RowScope fields starting at lambda_96. Like every
   * field here, its block has no branches, so its result is Unit regardless of the arguments
   * passed.
   */
  internal val lambda_100: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      677941848, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1635967475, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  internal val lambda_102: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1481440002, false) { _: Composer, _: Int -> } as Function2<Composer, Int, Unit>

  /**
   * lambda_103 is the last LazyItemScope field. Invoked per item, it opens key -169494777 each
   * time and contributes no layout to the list item.
   */
  internal val lambda_103: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -169494777, false) { _: LazyItemScope, _: Composer, _: Int -> } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_104: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      385260129, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_105 is the final field initialized, so by the time any reader sees the object, this
   * instance and all earlier ones have already been assigned.
   */
  internal val lambda_105: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -588380072, false) { _: RowScope, _: Composer, _: Int -> } as Function3<RowScope, Composer, Int, Unit>
}
