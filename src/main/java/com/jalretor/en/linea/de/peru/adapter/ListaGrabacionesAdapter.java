/*
 * Fills grabados_list_item rows from a list of recorded items, reusing row views through a
 * ViewHolder kept in the view tag. The icon in imgFavorito serves as a delete button: tapping it
 * reports the row position to the ListenerGrabaciones supplied by the owner. Tapping the row (the
 * logo's parent) plays the recording through MainActivity.reproducirGrabado. The context must be a
 * MainActivity for that cast to work.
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

public class ListaGrabacionesAdapter extends ArrayAdapter<RadioEntity> {
    private ArrayList<RadioEntity> dataSet;
    Context mContext;
    private ListenerGrabaciones listener;
    // View lookup cache
    private static class ViewHolder {
        TextView txtTitulo;
        ImageView imgFavorito;

        ImageView imgLogo;
    }


    /**
     * Receives the adapter position of the tapped row; the implementer maps it back to the data
     * and performs the removal.
     */
    public interface ListenerGrabaciones{
        void eliminar(int position);
    }
    public ListaGrabacionesAdapter(ArrayList<RadioEntity> data, Context context ,ListenerGrabaciones listener) {
        super(context, R.layout.grabados_list_item, data);
        this.dataSet = data;
        this.mContext = context;
        this.listener = listener;

    }

    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final RadioEntity dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Without a recycled row a new one is inflated and its views cached in the tag; otherwise
        // the cached holder is reused.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.grabados_list_item, parent, false);
            viewHolder.imgLogo = convertView.findViewById(R.id.imgRadioLogo);
            viewHolder.imgFavorito = convertView.findViewById(R.id.imgFavorito);
            viewHolder.txtTitulo = convertView.findViewById(R.id.txtTitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Unlike the station lists, no image is set on imgFavorito, so it keeps the icon from the
        // layout.
        viewHolder.imgLogo.setImageResource(dataModel.imagenRes);
        viewHolder.txtTitulo.setText(dataModel.nombre);

        // position is captured at bind time; since getView rebinds the listener each time, it
        // matches the row's item as long as the list is not changed without the rows being
        // redrawn.
        viewHolder.imgFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.eliminar(position);
            }


        });

        ((View) viewHolder.imgLogo.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).reproducirGrabado(dataModel);
            }
        });

        return convertView;
    }
}
