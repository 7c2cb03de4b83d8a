/*
 * A plain mutable record with public fields, filled by ListaRadio and then read and changed in
 * place by the lists, the player and the tests.
 */
package com.jalretor.en.linea.de.peru.models;

/**
 * A station, or a recording when tipo is "3gp". A station's id is its index in ListaRadio.lista;
 * a recording's id is its position in the recordings list and its url is the file name.
 */
public class RadioEntity {
    public int id;
    public String nombre;
    public String url;
    public String tipo;
    public int imagenRes;
    public boolean favorito;
    public boolean playing;
}
