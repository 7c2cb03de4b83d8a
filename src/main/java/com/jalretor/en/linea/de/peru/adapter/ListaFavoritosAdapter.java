/*
 * Fills radio_list_item rows from a list of favourite stations, caching each row's views in a
 * ViewHolder stored as the view's tag so recycled rows skip findViewById. The star icon shows the
 * favorito flag. Tapping the star calls MainActivity.actualizarFavoritos, and tapping the row (the
 * star's parent) plays the station through MainActivity.reproducir.
 */
package com.jalretor.en.linea.de.peru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalretor.en.linea.de.peru.MainActivity;
import com.jalretor.en.linea.de.peru.R;
import com.jalretor.en.linea.de.peru.models.RadioEntity;

import java.util.ArrayList;

public class ListaFavoritosAdapter extends ArrayAdapter<RadioEntity> {
    /**
     * The same list given to ArrayAdapter, which reads it through getItem.
     */
    private ArrayList<RadioEntity> dataSet;
    /**
     * Cast to MainActivity in both click handlers, so the adapter must be built with that activity
     * as context or a click throws ClassCastException.
     */
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtTitulo;
        ImageView imgFavorito;

        ImageView imgLogo;
    }

    public ListaFavoritosAdapter(ArrayList<RadioEntity> data, Context context) {
        super(context, R.layout.radio_list_item, data);
        this.dataSet = data;
        this.mContext = context;

    }

    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final RadioEntity dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means no recycled row is available, so a row is inflated and its
        // three views cached; otherwise the cache is taken from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.radio_list_item, parent, false);
            viewHolder.imgLogo = convertView.findViewById(R.id.imgRadioLogo);
            viewHolder.imgFavorito = convertView.findViewById(R.id.imgFavorito);
            viewHolder.txtTitulo = convertView.findViewById(R.id.txtTitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }



        viewHolder.imgLogo.setImageResource(dataModel.imagenRes);
        // Set on every bind because a recycled row may still show the previous item's icon.
        viewHolder.imgFavorito.setImageResource(dataModel.favorito ? R.drawable.icono_guardado : R.drawable.icono_no_guardado);
        viewHolder.txtTitulo.setText(dataModel.nombre);

        // Both listeners are replaced on every bind so a recycled row acts on its current
        // dataModel rather than the item it showed before.
        viewHolder.imgFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).actualizarFavoritos(dataModel.id);
            }


        });

        ((View) viewHolder.imgFavorito.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).reproducir(dataModel);
            }
        });

        return convertView;
    }
}
