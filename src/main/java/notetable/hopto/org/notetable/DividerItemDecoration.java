package notetable.hopto.org.notetable;

import android.content.Context;

/**
 * Separador entre filas de las listas: el de la libreria de soporte.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
