/*
 * A Function1 whose behaviour depends on classId: 0 returns the config listener of a ConfigStore
 * argument, and any other value passes a ColorStateListBuilder to ColorStateListProvider.
 * ConfigHolder creates it with 0.
 */
package fi.selbenix.booklibraryui;

import fi.selbenix.booklibraryui.binding.ColorStateListProvider;
import fi.selbenix.common.appconfig.ConfigStore;
import fi.selbenix.common.utils.ColorStateListBuilder;

import kotlin.jvm.functions.Function1;

public final class ConfigHolder$$ExternalSyntheticLambda0 implements Function1 {
    public final int classId;

    public ConfigHolder$$ExternalSyntheticLambda0(int classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is cast to the type each branch expects, so a mismatched object throws
        // ClassCastException.
        switch (classId) {
            case 0:
                return ((ConfigStore) obj).getConfigListener();
            default:
                return ColorStateListProvider.$r8$lambda$sSVpRlWNoUpzYQGqp7JgJMEHFNE((ColorStateListBuilder) obj);
        }
    }
}
