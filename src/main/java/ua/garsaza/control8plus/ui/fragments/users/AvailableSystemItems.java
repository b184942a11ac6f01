/*
 * Groups system items by type so a screen can list one type at a time. The constructor fills every
 * type with an empty list, addItem appends by the item's type, and iterateSystemItems passes each
 * item of a type, in insertion order, to a callback.
 */
package ua.garsaza.control8plus.ui.fragments.users;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemItem.SystemItemType;
import ua.zalvovik.control_core.utils.CollectionUtils;

class AvailableSystemItems implements Serializable {
    private final Map<SystemItemType, List<SystemItem>> map = new EnumMap<>(SystemItemType.class);

    public AvailableSystemItems() {
        for (int i = 0; i < SystemItemType.values().length; i++) {
            map.put(SystemItemType.values()[i], new ArrayList<>());
        }
    }

    void addItem(SystemItem item) {
        List<SystemItem> list = map.get(item.getType());
        // A list is missing only for a null type, and such an item is dropped.
        if (list != null) {
            list.add(item);
        }
    }

    public void iterateSystemItems(SystemItemType type, CollectionUtils.Action<SystemItem> action) {
        List<SystemItem> list = map.get(type);
        if (list == null) {
            return;
        }
        for (SystemItem item : list) {
            action.run(item);
        }
    }
}
