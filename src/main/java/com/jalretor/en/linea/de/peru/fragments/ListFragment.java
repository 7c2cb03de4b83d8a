/*
 * Shows every station through ListaRadiosAdapter, which is given ListaRadio's own list. A change
 * to a station's favorito flag therefore needs only actualizarFavoritos to redraw the rows. That
 * method must not run before onCreateView has created the adapter.
 */
package com.jalretor.en.linea.de.peru.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalretor.en.linea.de.peru.R;
import com.jalretor.en.linea.de.peru.adapter.ListaRadiosAdapter;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;

/**
 * Lists every station; rows play a station or toggle its favourite through MainActivity.
 */
public class ListFragment extends Fragment {
    private ListaRadiosAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        adapter = new ListaRadiosAdapter(ListaRadio.instance(getActivity()).lista, getActivity());
        ((ListView) view.findViewById(R.id.listaRadios)).setAdapter(adapter);
        return view;
    }

    public void actualizarFavoritos() {
        adapter.notifyDataSetChanged();
    }
}
