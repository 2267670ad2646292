/*
 * Holds one shared instance for each composable lambda used by the connected screens, so callers
 * reuse a single object instead of building a new function on every composition. Each field is
 * filled once, when the object first loads, by wrapping a block in `composableLambdaInstance` with
 * its own integer key and `tracked` set to false, then casting the wrapper to the plain function
 * shape its callers expect. The shapes are `(Composer, Int)` for ordinary content, `(RowScope,
 * Composer, Int)` for row-receiver content and `(LazyItemScope, Composer, Int)` for lazy list
 * items.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the connected screens.
internal object `ComposableSingletons$ConnectedScreensKt` {
    /**
     * The wrapper returned by `composableLambdaInstance` implements the Kotlin function interfaces
     * for many arities, which is why the `as` cast to a two-argument function type succeeds. A
     * caller runs this content by invoking it with the active `Composer` and a change mask.
     * `internal` limits reads to the same Kotlin module.
     */
    internal var lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(1904782900, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        /**
         * Only code inside this object can reassign the field; everyone else reads it. Because
         * every read returns the same reference, a composable that takes this lambda as a
         * parameter sees an equal value on each recomposition, so Compose can treat that argument
         * as unchanged and skip work.
         */
        private set

    /**
     * Fields are ordered by their names as text, not by number, so `lambda_10` follows `lambda_1`
     * and comes before `lambda_2`. When looking for a given index, search by name rather than by
     * position.
     */
    internal var lambda_10: (Composer, Int) -> Unit = composableLambdaInstance(-1529628358, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * The first argument is the group key that the Compose runtime uses to identify this lambda's
     * content in composition. Changing it makes the runtime treat the content as a new group, so
     * anything remembered inside it would start over on the next composition.
     */
    internal var lambda_11: (Composer, Int) -> Unit = composableLambdaInstance(1728328537, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * `false` for `tracked` means the wrapper does not record where it is read in order to
     * invalidate those readers later. That fits a value that is created once and not replaced
     * through this object, so no reader ever needs a forced recomposition because of it.
     */
    internal var lambda_12: (Composer, Int) -> Unit = composableLambdaInstance(691090727, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_13: (Composer, Int) -> Unit = composableLambdaInstance(1889371304, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * This is one of two fields with a `LazyItemScope` receiver, the shape of the content block
     * for a single item in a lazy list or grid. Whoever emits the item passes the scope as the
     * first argument.
     */
    internal var lambda_14: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(1074738262, false) {
        // The parameter order is receiver first, then composer, then change mask. Keep that order
        // if the type is edited, because the wrapper hands its arguments to the block in exactly
        // this order.
        itemScope: LazyItemScope, composer: Composer, changed: Int ->
    } as (LazyItemScope, Composer, Int) -> Unit
        private set

    /**
     * A `RowScope` receiver is the shape of content placed inside a horizontal row slot. The
     * caller supplies the scope, which makes row-only modifiers such as `weight` and `align`
     * available to the block.
     */
    internal var lambda_15: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-307024158, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_16: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1395663065, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    /**
     * The `Int` argument is the caller's change mask: bit flags telling the content which of its
     * inputs may have changed and whether it must recompose anyway. The block receives the mask as
     * it is passed and does not keep it.
     */
    internal var lambda_17: (Composer, Int) -> Unit = composableLambdaInstance(-1345180039, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_18: (Composer, Int) -> Unit = composableLambdaInstance(-1092336440, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_19: (Composer, Int) -> Unit = composableLambdaInstance(-822969679, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * `lambda_2` sits between `lambda_19` and `lambda_20` because the names sort as text.
     */
    internal var lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(422490822, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_20: (Composer, Int) -> Unit = composableLambdaInstance(-443738389, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_21: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1874993378, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_22: (Composer, Int) -> Unit = composableLambdaInstance(1253944995, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_23: (Composer, Int) -> Unit = composableLambdaInstance(-416270008, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_24: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1387684359, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_25: (Composer, Int) -> Unit = composableLambdaInstance(1820353612, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_26: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1481869589, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_27: (Composer, Int) -> Unit = composableLambdaInstance(-890467580, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_28: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1931225151, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_29: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1329899976, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    /**
     * All 87 fields belong to one Kotlin `object`, so the JVM builds every wrapper together when
     * the object's class is first initialized. This happens on the first read of any field, not of
     * the particular field being read, and no field is built again after that.
     */
    internal var lambda_3: (Composer, Int) -> Unit = composableLambdaInstance(-1177739459, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_30: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-423882842, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    /**
     * Every key in this object is a different number. Keep each new key distinct from the existing
     * ones so that two fields never claim the same group identity.
     */
    internal var lambda_31: (Composer, Int) -> Unit = composableLambdaInstance(8786411, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_32: (Composer, Int) -> Unit = composableLambdaInstance(1641684140, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_33: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-2020501733, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_34: (Composer, Int) -> Unit = composableLambdaInstance(-1227018144, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_35: (Composer, Int) -> Unit = composableLambdaInstance(-159870935, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_36: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1381225078, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_37: (Composer, Int) -> Unit = composableLambdaInstance(1468239013, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_38: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1297384497, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_39: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1656086582, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    /**
     * The cast checks only the erased function interface, not the block's parameter list. Because
     * the wrapper implements several arities, a declared type that disagrees with the block's
     * parameters would pass the cast and fail only when the content is invoked.
     */
    internal var lambda_4: (Composer, Int) -> Unit = composableLambdaInstance(1355073085, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_40: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1102175017, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_41: (Composer, Int) -> Unit = composableLambdaInstance(-343328188, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_42: (Composer, Int) -> Unit = composableLambdaInstance(507928273, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_43: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(363476572, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_44: (Composer, Int) -> Unit = composableLambdaInstance(1940171445, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_45: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1206278205, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_46: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(2059517253, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_47: (Composer, Int) -> Unit = composableLambdaInstance(-1802780790, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_48: (Composer, Int) -> Unit = composableLambdaInstance(-169883061, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_49: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(754622127, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    /**
     * Row-receiver fields like this one cannot be passed where two-argument `(Composer, Int)`
     * content is expected, and the reverse is also true. Choose the field whose declared shape
     * matches the slot it fills.
     */
    internal var lambda_5: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1012278062, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_50: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1308300307, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_51: (Composer, Int) -> Unit = composableLambdaInstance(-2138697592, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_52: (Composer, Int) -> Unit = composableLambdaInstance(1124808487, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * Plain two-argument fields like this one match content slots with no receiver. That is the
     * most common shape in this object.
     */
    internal var lambda_53: (Composer, Int) -> Unit = composableLambdaInstance(1217987647, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_54: (Composer, Int) -> Unit = composableLambdaInstance(-236037138, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_55: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1679818605, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_56: (Composer, Int) -> Unit = composableLambdaInstance(-2132141070, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_57: (Composer, Int) -> Unit = composableLambdaInstance(63399588, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_58: (Composer, Int) -> Unit = composableLambdaInstance(-1540604285, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_59: (Composer, Int) -> Unit = composableLambdaInstance(-392469749, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * This is the other `LazyItemScope` field, the partner of `lambda_14`. Through its scope, an
     * item can use parent-relative modifiers such as `fillParentMaxWidth`, which are only in reach
     * inside a lazy item.
     */
    internal var lambda_6: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(1366236540, false) {
        itemScope: LazyItemScope, composer: Composer, changed: Int ->
    } as (LazyItemScope, Composer, Int) -> Unit
        private set

    internal var lambda_60: (Composer, Int) -> Unit = composableLambdaInstance(2067376746, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_61: (Composer, Int) -> Unit = composableLambdaInstance(-1870108743, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_62: (Composer, Int) -> Unit = composableLambdaInstance(979300002, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_63: (Composer, Int) -> Unit = composableLambdaInstance(-1605016447, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_64: (Composer, Int) -> Unit = composableLambdaInstance(105634400, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_65: (Composer, Int) -> Unit = composableLambdaInstance(-1612943688, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * Each field pairs a declared type with a matching block signature and a matching cast. When
     * adding a field, keep all three aligned and give it a fresh key and the `private set`
     * accessor like its neighbours.
     */
    internal var lambda_66: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1307964871, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_67: (Composer, Int) -> Unit = composableLambdaInstance(-2123494183, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_68: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-447849502, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_69: (Composer, Int) -> Unit = composableLambdaInstance(1807496834, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * `lambda_7` appears after `lambda_69` and before `lambda_70` because of the same text
     * ordering of names.
     */
    internal var lambda_7: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1237593295, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_70: (Composer, Int) -> Unit = composableLambdaInstance(1478180898, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_71: (Composer, Int) -> Unit = composableLambdaInstance(-191604611, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_72: (Composer, Int) -> Unit = composableLambdaInstance(-1209912634, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_73: (Composer, Int) -> Unit = composableLambdaInstance(-1540726996, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_74: (Composer, Int) -> Unit = composableLambdaInstance(-684488757, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_75: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(673350702, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_76: (Composer, Int) -> Unit = composableLambdaInstance(-361673079, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_77: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(548164529, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_78: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(312890991, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_79: (Composer, Int) -> Unit = composableLambdaInstance(-722132790, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * `lambda_8` follows `lambda_79` in the listing for the same reason: the name sorts after
     * every name that begins with "7".
     */
    internal var lambda_8: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1446330081, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_80: (Composer, Int) -> Unit = composableLambdaInstance(-839769559, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_81: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-47568720, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_82: (Composer, Int) -> Unit = composableLambdaInstance(-1082592501, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_83: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-2022021471, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set

    internal var lambda_84: (Composer, Int) -> Unit = composableLambdaInstance(-1075837828, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_85: (Composer, Int) -> Unit = composableLambdaInstance(-45083575, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    internal var lambda_86: (Composer, Int) -> Unit = composableLambdaInstance(-264422414, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * `lambda_87` has the highest index in this object. The next number would be `lambda_88`,
     * which by text order would go after `lambda_87` and before `lambda_9`.
     */
    internal var lambda_87: (Composer, Int) -> Unit = composableLambdaInstance(1591999811, false) { composer: Composer, changed: Int ->
    } as (Composer, Int) -> Unit
        private set

    /**
     * `lambda_9` comes last because the name "lambda_9" sorts after every other name here,
     * including "lambda_87". Like the other row-receiver fields, it expects the caller to supply a
     * `RowScope` before the composer and change mask.
     */
    internal var lambda_9: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-627690721, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    } as (RowScope, Composer, Int) -> Unit
        private set
}
