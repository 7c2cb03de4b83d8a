/*
 * Lists the files in the recordings folder on external storage as RadioEntity rows and lets the
 * user delete one after confirming. onCreateView builds an empty list, gives that same list to
 * ListaGrabacionesAdapter, makes sure the folder exists, then fills the list from disk. crearLista
 * refills that list in place and notifies the adapter. The adapter's delete callback opens a
 * confirmation dialog, removes the file, then calls crearLista again.
 */
package com.jalretor.en.linea.de.peru.fragments;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalretor.en.linea.de.peru.R;
import com.jalretor.en.linea.de.peru.adapter.ListaGrabacionesAdapter;
import com.jalretor.en.linea.de.peru.helpers.RecordHelper;
import com.jalretor.en.linea.de.peru.models.RadioEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A simple {@link Fragment} subclass that lists the saved recordings
 * and lets the user delete them.
 */
public class RecordsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private String mParam1;
    private String mParam2;
    private String LOG = "RecordsFragment";

    /**
     * Shared by reference with the adapter, so it is cleared and refilled but never replaced. It
     * stays null until onCreateView.
     */
    private ArrayList<RadioEntity> listaGrabaciones;
    private ListView listView;
    private ListaGrabacionesAdapter adapter;

    private OnFragmentInteractionListener mListener;

    public RecordsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view   = inflater.inflate(R.layout.fragment_records, container, false);
        listView    = view.findViewById(R.id.listaGrabaciones);

        listaGrabaciones = new ArrayList<>();
        adapter = new ListaGrabacionesAdapter(listaGrabaciones, getActivity(), new ListaGrabacionesAdapter.ListenerGrabaciones() {
            @Override
            public void eliminar(int position) {
                eliminarGrabacion(position);
            }
        });
        listView.setAdapter(adapter);

        crearCarpeta();
        crearLista();

        return view;
    }

    /**
     * position is final so the dialog listener can read it when the user answers. Only the
     * positive button deletes: the row's url holds the bare file name, which is joined to the
     * folder path. The list is then rebuilt from disk, so a file that failed to delete keeps its
     * row.
     */
    private void eliminarGrabacion(final int position){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        RadioEntity radio =  listaGrabaciones.get(position);
                        File file = new File(Environment.getExternalStorageDirectory()+ "/" + RecordHelper.folder, radio.url);
                        boolean eliminado = file.delete();

                        crearLista();

                        Log.i("ListaGrabacionesAdapter", "folder "+ RecordHelper.folder);
                        Log.i("ListaGrabacionesAdapter", "radio.url "+ radio.url);
                        Log.i("ListaGrabacionesAdapter", "eliminado "+ eliminado);
                        Log.i("ListaGrabacionesAdapter", "-----------------------------------------");


                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Seguro de querer eliminarlo?").setPositiveButton("Si", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }


    /**
     * mkdir creates only the last directory level and its result is ignored. If the folder still
     * does not exist, crearLista gets no listing and shows no rows.
     */
    private void crearCarpeta(){
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + RecordHelper.folder);
        if(!folder.exists()){
            folder.mkdir();
        }
    }

    /**
     * Does nothing when called before onCreateView. When listFiles returns null, as for a missing
     * folder or a read error, the current rows stay as they were.
     */
    public void crearLista(){
        if(listaGrabaciones!=null){
            String path = Environment.getExternalStorageDirectory() + "/" + RecordHelper.folder;

            File directory = new File(path);
            File[] files = directory.listFiles();

            if(files!=null){

                ArrayList<String> fileNames = new ArrayList<>();
                listaGrabaciones.clear();

                for (int i = 0; i < files.length; i++) {
                    fileNames.add(files[i].getName());
                }


                // newest names first (descending, case-insensitive)
                Collections.sort(fileNames, new Comparator<String>() {
                    public int compare(String r1, String r2) {
                    return r2.compareToIgnoreCase(r1);
                }
                 });
                // Rows are built from the sorted names, so ids are positions in display order:
                // files b.3gp, A.3gp and c.3gp give rows c, b and A with ids 0, 1 and 2. Only the
                // display name drops .3gp; url keeps the full name that deletion needs.
                for (int i = 0; i < files.length; i++) {
                    RadioEntity radio = new RadioEntity();
                    radio.url = fileNames.get(i);
                    radio.nombre = fileNames.get(i).replace(".3gp", "");
                    radio.id = i;
                    radio.imagenRes = R.drawable.station_default;
                    radio.tipo = "3gp";

                    listaGrabaciones.add(radio);
                }


                // Needed because the adapter's list was changed in place.
                adapter.notifyDataSetChanged();

            }
        }
    }



    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
