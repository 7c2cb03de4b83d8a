/*
 * Shows the stations whose favorito flag is set in the shared ListaRadio list. actualizarFavoritos
 * refills favoritos in place and tells the adapter, so it must only be called after onCreateView
 * has created that adapter. It is also the method to call when a flag changes elsewhere.
 */
package com.jalretor.en.linea.de.peru.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalretor.en.linea.de.peru.R;
import com.jalretor.en.linea.de.peru.adapter.ListaFavoritosAdapter;
import com.jalretor.en.linea.de.peru.models.RadioEntity;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;

import java.util.ArrayList;

/**
 * Lists the favourite stations.
 */
public class FavoriteFragment extends Fragment {
    private ArrayList<RadioEntity> favoritos = new ArrayList<>();
    private ListaFavoritosAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        adapter = new ListaFavoritosAdapter(favoritos, getActivity());
        ((ListView) view.findViewById(R.id.listaFavoritos)).setAdapter(adapter);
        actualizarFavoritos();
        return view;
    }

    /**
     * Rebuilds the list from the stations marked favourite in ListaRadio.
     */
    public void actualizarFavoritos() {
        // The list is refilled rather than replaced, which keeps the object the adapter was built
        // with. Entries follow ListaRadio's order, so with favourites 2 and 0 the rows read 0 and
        // then 2.
        favoritos.clear();
        for (RadioEntity radio : ListaRadio.instance(getActivity()).lista) {
            if (radio.favorito) favoritos.add(radio);
        }
        adapter.notifyDataSetChanged();
    }
}
