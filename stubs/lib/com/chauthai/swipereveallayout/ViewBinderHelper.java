// Stands in for com.chauthai.swipereveallayout.ViewBinderHelper: a small working replacement. It
// keeps each bound row's open state by id, restores it when a (recycled) layout is bound to that id,
// and with openOnlyOne closes the other rows when one opens.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, final String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.stateListener = null;
        if (Boolean.TRUE.equals(openStates.get(id))) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.stateListener = (view, opened) -> {
            openStates.put(id, opened);
            if (opened && openOnlyOne) {
                for (Map.Entry<String, Boolean> state : openStates.entrySet()) {
                    state.setValue(Objects.equals(state.getKey(), id));
                }
                for (SwipeRevealLayout other : layouts.values()) {
                    if (other != view) {
                        other.close(true);
                    }
                }
            }
        };
    }
}
