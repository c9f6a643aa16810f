// Stand-in for io.github.kobakei.materialfabspeeddial.FabSpeedDialMenu (material FAB speed-dial
// library, not served): the menu of a FabSpeedDial, an ordinary support-library menu whose items
// (title, icon, id, order) become the speed-dial buttons.
package io.github.kobakei.materialfabspeeddial;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;

public class FabSpeedDialMenu extends MenuBuilder {

    public FabSpeedDialMenu(Context context) {
        super(context);
    }
}
