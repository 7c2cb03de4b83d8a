/*
 * Holds the one station list of the process, built from three resource string arrays indexed
 * alike, and copies each favourite flag from FavoritoDao into it. Screens and tests share the same
 * RadioEntity objects, so a flag change is seen everywhere without a reload.
 */
package com.jalretor.en.linea.de.peru.utils;

import android.content.Context;
import android.content.res.Resources;

import com.jalretor.en.linea.de.peru.R;
import com.jalretor.en.linea.de.peru.models.FavoritoDao;
import com.jalretor.en.linea.de.peru.models.RadioEntity;

import java.util.ArrayList;

/**
 * The stations, built once from the string arrays in resources; each station's id is its index.
 */
public class ListaRadio {
    private static ListaRadio instance;
    public ArrayList<RadioEntity> lista = new ArrayList<>();

    private ListaRadio(Context context) {
        Resources res = context.getResources();
        String[] nombres = res.getStringArray(R.array.radios_nombres);
        String[] urls = res.getStringArray(R.array.radios_urls);
        String[] tipos = res.getStringArray(R.array.radios_tipos);
        // The loop runs over the names array. urls and tipos need at least as many entries, and
        // station i takes element i of each.
        for (int i = 0; i < nombres.length; i++) {
            RadioEntity radio = new RadioEntity();
            radio.id = i;
            radio.nombre = nombres[i];
            radio.url = urls[i];
            radio.tipo = tipos[i];
            radio.imagenRes = R.drawable.station_default;
            lista.add(radio);
        }
        // Flags are read at construction, so the first caller already gets the saved favourites.
        actualizarFavoritos(context);
    }

    /**
     * The context is only read the first time; later callers may pass null.
     */
    public static synchronized ListaRadio instance(Context context) {
        if (instance == null) instance = new ListaRadio(context.getApplicationContext());
        return instance;
    }

    public void actualizarFavoritos(Context context) {
        FavoritoDao dao = FavoritoDao.getInstance(context);
        for (RadioEntity radio : lista) {
            // Sets each flag from the database, with one query per station.
            radio.favorito = dao.esFavorito(radio.id);
        }
    }
}
