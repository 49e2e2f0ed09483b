/*
 * Shows a paged, filterable grid of catalog entries that it fetches over HTTP. When the view is
 * created, it rebuilds the grid from the shared static catalogo list if that list has entries;
 * otherwise it requests the first page through cargar. The floating button has two modes, told
 * apart by canNext comparing its current icon with the tune icon. The scroll listener swaps in the
 * arrow icon when the list hits bottom, and a click then calls goNext for the next page; with the
 * tune icon, a click opens the filter popup. The popup's selections go through filtrarLista and
 * filArrayMaker to become query parameters for cargar. Each response is XML, converted to JSON and
 * parsed into Ficha lists by ObtRecursos, while page and filtroActivo carry paging and filter
 * state from cargar to goNext.
 */
package mx.zentarix.playmlite.android.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.util.ArrayList;
import java.util.List;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.data.ObtRecursos;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.Fuentes;
import mx.zentarix.playmlite.android.utils.MultiSpinner;
import mx.zentarix.playmlite.android.utils.MultiViewTypeAdapter;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

import org.json.JSONObject;

public class CatalogoFragment extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * Static, so every instance shares it and it outlives a recreated fragment; onCreateView
     * reuses it through cargaLigera instead of fetching again. It always holds the last non-empty
     * page loaded by cargar or goNext.
     */
    private static ArrayList < ? extends Ficha > catalogo;
    private MultiViewTypeAdapter adapter;

    /**
     * Scheme prefix put at the front of every request URI built in goNext and cargar.
     */
    private String server = "https";
    private MyProgressDialog mpd;

    private FloatingActionButton mFiltrar;
    /**
     * Start offset for the next goNext request. It begins at 100 because the first unfiltered load
     * sends no start, so the first goNext asks for start=100 and then moves page to 200, the next
     * asks for start=200, and so on. cargar with a filter sends page - 100.
     */
    private int page = 100;
    /**
     * Query fragment of the last filter that returned entries, such as "&tipo[]=1"; goNext appends
     * it so paging keeps the filter, and it stays empty until a filtered load succeeds.
     */
    private String filtroActivo = "";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Items of the page shown most recently, handed straight to the adapter.
     */
    private ArrayList<Ficha> defFichas;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public CatalogoFragment() {
    }

    /**
     * The two strings travel in the argument bundle so the framework can give them back in
     * onCreate even after it recreates the fragment.
     */
    public static CatalogoFragment newInstance(String param1, String param2) {
        CatalogoFragment fragment = new CatalogoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * The call compiles only because Ficha is Parcelable; any exception is ignored, so the saved
     * state may simply lack the list.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState(outState);
        try {
            outState.putParcelableArrayList("catalogo", catalogo);
        } catch (Exception e) {
        }
    }

    /**
     * On a first creation the bundle is null and the resulting exception is swallowed, leaving the
     * static catalogo as it was; if the key is missing, catalogo becomes null.
     */
    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);
        try {
            catalogo = savedInstanceState.getParcelableArrayList("catalogo");
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_catalogo);
        mFiltrar = (FloatingActionButton) view.findViewById(R.id.filtrar);

        // This listener drives the button's mode; canScrollVertically(1) is false once the list
        // can move no further down.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState )
            {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops at the end, the arrow icon makes canNext return true, so
                // the next click loads the next page.
                if (!recyclerView.canScrollVertically(1)) {
                    mFiltrar.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp);
                }
            }

            @Override
            public void onScrolled( RecyclerView recyclerView, int dx, int dy )
            {
                super.onScrolled(recyclerView, dx, dy);
                // With content below again and the button still in next mode, the tune icon comes
                // back; the canNext check avoids reloading the icon on every scroll event.
                if (recyclerView.canScrollVertically(1) && canNext()) {
                    mFiltrar.setImageResource(R.drawable.ic_tune_white_24dp);
                }
            }
        });

        //--------  LOAD  --------//
        mpd = new MyProgressDialog(getActivity(), R.mipmap.ic_launcher);
        // The user can't cancel the dialog; only progressBar(false) closes it, on success or on
        // failure.
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);

        //--------  Ficha de Catalogo  --------//
        if (catalogo != null && catalogo.size() > 0) {
            // Cached list: redraw the grid without a network call or a progress dialog.
            cargaLigera();
        } else {
            // An empty filter makes cargar send no start parameter, so the server's default first
            // page is loaded.
            cargar("");
        }

        //--------  FILTRAR  --------//
        mFiltrar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The icon decides the action: arrow means load the next page, tune means open the
                // filters.
                if (canNext()) {
                    goNext();
                } else {
                    showPopupFiltro(v);
                }
            }
        });
        openTour(view);
        return view;
    }

    /**
     * The tutorial shows while the "tour_catalogo" preference is null or empty, which lasts until
     * the user dismisses it once in openTourOps; errors while building it are swallowed so the
     * screen still works.
     */
    private void openTour(final View view)
    {
        String status = Widget.getDataPref(getActivity(), "tour_catalogo");
        if (status == null || status.equals("")) {
            try {
                openTourOps(view);
            } catch (Exception e) {
            }
        }
    }

    private void openTourOps(View view)
    {
        final ShowcaseView showcase = new ShowcaseView.Builder(getActivity())
                .setTarget(new ViewTarget(view.findViewById(R.id.filtrar)))
                .setContentTitle("TUTORIAL: Filtrar y siguiente").setStyle(R.style.CustomShowcaseTheme)
                .setContentText("Con este boton puedes filtrar el catalogo y si bajas hasta la ultima ficha, " +
                        "el boton se transformara y podras pasar a la pagina siguiente si das click al mismo " +
                        "boton (transformado).")
                .build();
        // The button is overridden so the preference is written only when the user actually closes
        // the tutorial.
        showcase.overrideButtonClick(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                showcase.hide();
                Widget.putDataPref(getActivity(), "tour_catalogo", "v");
            }
        });
    }

    /**
     * Loads the next page with a GET, replacing the grid's contents rather than appending to them.
     * Only a non-empty result moves page on by 100 and updates catalogo; an empty list just hides
     * the dialog, and a null result shows a connection error.
     */
    private void goNext()
    {
        /*    Datos    */
        progressBar(true);
        final Context ctx = getActivity();
        AsyncHttpClient client = new AsyncHttpClient();
        final ObtRecursos recursos = new ObtRecursos();
        // With page 200 and filtroActivo "&tipo[]=1", the query ends in
        // "&limit=100&start=200&tipo[]=1".
        String uri = server + "://playmax.mx/catalogo.php?api_in_new_structure=1&apikey=" + Consts.getCCC(ctx)
                + "&sid=" + Widget.getDataPref(getActivity(), "sid") + "&ordenar=novedades&limit=100&start=" + page + filtroActivo;

        // Both timeouts are 50000 ms, that is 50 seconds.
        client.setConnectTimeout(50000);
        client.setResponseTimeout(50000);
        client.get(uri, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess( int statusCode, Header[] headers, byte[] responseBody )
            {
                if (statusCode == 200) {
                    /*    Parse to JSON    */
                    String response = new String(responseBody);
                    // The body is XML, so it is converted to JSON before ObtRecursos turns it into
                    // Ficha items.
                    XmlToJson xmlToJson = new XmlToJson.Builder(response).build();
                    JSONObject json = xmlToJson.toJson();
                    ArrayList<Ficha> items = recursos.obtFichaHomeJSON(json, 1);
                    // The dialog closes before the result is checked, so empty and null results
                    // also end the loading state.
                    progressBar(false);  //* Progress Bar

                    if (items != null) {
                        if (items.size() > 0) {
                            // A tablet gets four columns, anything else three.
                            int col = Utils.isTablet(ctx) ? 4 : 3;
                            defFichas = items;
                            /*    Ficha del catalogo  */
                            GridLayoutManager mHome = new GridLayoutManager(ctx, col);
                            mRecyclerView.setLayoutManager(mHome);
                            mRecyclerView.setNestedScrollingEnabled(false);
                            mRecyclerView.setHasFixedSize(true);
                            mRecyclerView.setItemViewCacheSize(20);
                            mRecyclerView.setDrawingCacheEnabled(true);
                            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

                        /*    Adapter    */
                            adapter = new MultiViewTypeAdapter(defFichas, ctx, null, false, null, null, false, false);
                            mRecyclerView.setAdapter(adapter);
                            // Recording the page in the static list lets a recreated fragment show
                            // it again through cargaLigera.
                            catalogo = defFichas;
                            page = page + 100;
                        }
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            /*    Sin conexion    */
            @Override
            public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error )
            {
                // A failed request keeps the current grid and page and only reports the error.
                Toast.makeText(ctx, ctx.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                progressBar(false);
            }
        });
    }

    /**
     * The framework shares one ConstantState among drawables loaded from the same resource, so
     * equal references mean the button shows the tune icon (filter mode) and this returns false.
     * Any other icon, such as the arrow, returns true.
     */
    private Boolean canNext()
    {
        Drawable.ConstantState dA = mFiltrar.getDrawable().getConstantState();
        Drawable dB = getResources().getDrawable(R.drawable.ic_tune_white_24dp);

        if (dA == dB.getConstantState()) {
            return false;
        } else {
            return true;
        }
    }

    //--------  CUSTOM POPUP WINDOW  --------//
    @SuppressWarnings( "all" )
    public void showPopupFiltro( View v )
    {
        // Builds the filter popup with two MultiSpinner lists, places it at the button, and runs
        // filtrarLista when its button is pressed.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popfiltros, null);

        final MultiSpinner mTipo = (MultiSpinner) popupView.findViewById(R.id.tipo);
        final MultiSpinner mGenero = (MultiSpinner) popupView.findViewById(R.id.genero);

        Button mBtnFiltrar = (Button) popupView.findViewById(R.id.btn_filtrar);
        Fuentes fuentes = new Fuentes(getActivity());
        fuentes.setFonts_btn(mBtnFiltrar);

        /*    Filler de los MultiSpinner   */
        List<String> tipo = new ArrayList<String>();
        // These three labels must match the strings filArrayMaker compares in its tipo branch, or
        // a selection maps to no id.
        tipo.add(getString(R.string.m_movie));
        tipo.add(getString(R.string.m_shw));
        tipo.add(getString(R.string.m_docu));

        List<String> generos = new ArrayList<String>();
        // Each genre label must match one compared in filArrayMaker's genre branch; a label with
        // no match is dropped from the query.
        generos.add(getString(R.string.topic_20));
        generos.add(getString(R.string.topic_57));
        generos.add(getString(R.string.topic_386));
        generos.add(getString(R.string.topic_29));
        generos.add(getString(R.string.topic_102));
        generos.add(getString(R.string.topic_41));
        generos.add(getString(R.string.topic_61));
        generos.add(getString(R.string.topic_8));
        generos.add(getString(R.string.topic_4));
        generos.add(getString(R.string.topic_3));
        generos.add(getString(R.string.topic_28));
        generos.add(getString(R.string.topic_60));
        generos.add(getString(R.string.topic_14));
        generos.add(getString(R.string.topic_71));
        generos.add(getString(R.string.topic_25));
        generos.add(getString(R.string.topic_44));
        generos.add(getString(R.string.topic_2));

        // The listeners do nothing on purpose, since the selection is read through getSelectedItem
        // only when the filter button is pressed.
        MultiSpinner.MultiSpinnerListener tipo_listener = new MultiSpinner.MultiSpinnerListener()
        {
            @Override
            public void onItemsSelected( boolean[] selected )
            {
            }
        };

        MultiSpinner.MultiSpinnerListener genero_listener = new MultiSpinner.MultiSpinnerListener()
        {
            @Override
            public void onItemsSelected( boolean[] selected )
            {
            }
        };

        // The second argument is the label shown when nothing is chosen; filtrarLista compares
        // against these same strings to detect an untouched spinner.
        mTipo.setItems(tipo, getString(R.string.topic_tipo), tipo_listener);
        mGenero.setItems(generos, getString(R.string.topic_genero), genero_listener);
        final PopupWindow popup_recon = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The background, together with setOutsideTouchable, lets a touch outside the popup
        // dismiss it.
        popup_recon.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPopUp)));
        popup_recon.setOutsideTouchable(true);

        Rect location = locateView(v);

        if (location != null) {
            try {
                // With TOP gravity, the y offset puts the popup's top at the button's bottom edge;
                // a button at y 1500 and 168 px high gives 1668. Any failure falls back to a plain
                // drop-down.
                popup_recon.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location.bottom);
            } catch (Exception e) {
                popup_recon.showAsDropDown(v);
            }
        } else {
            popup_recon.showAsDropDown(v);
        }

        /*    Filtrar    */
        mBtnFiltrar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                popup_recon.dismiss();
                // The spinner text is expected to be either the chosen labels joined by ", ",
                // which filArrayMaker splits, or the default label.
                String q_tipo = mTipo.getSelectedItem().toString();
                String q_genero = mGenero.getSelectedItem().toString();
                filtrarLista(q_tipo, q_genero);
            }
        });
    }


    //--------  LOCATE A VIEW IN THE SCREEN  --------//
    public static Rect locateView( View v )
    {
        // Returns the view's bounds in screen coordinates, or null if the view is null or
        // getLocationOnScreen throws a NullPointerException.
        int[] loc_int = new int[2];
        if (v == null) {
            return null;
        }
        try {
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe) {
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        // Right and bottom come from the size: a view at (900, 1500) that is 168 by 168 gives
        // (900, 1500, 1068, 1668).
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }

    //--------  DATA FILTERS  --------//
    private void filtrarLista( String tipo, String genero )
    {
        // If both spinners still show their default labels, nothing is requested. Otherwise conds
        // picks genre only ("g"), tipo only ("t") or both ("d").
        String conds = "";
        if (!tipo.equals(getString(R.string.topic_tipo)) || !genero.equals(getString(R.string.topic_genero))) {
            if (tipo.equals(getString(R.string.topic_tipo))) {
                conds = "g";  //* Genero
            } else if (genero.equals(getString(R.string.topic_genero))) {
                conds = "t";  //* Tipo
            } else {
                conds = "d";  //* Genero + Tipo
            }
            int[] gen_data;
            switch (conds) {
                // For example, choosing the topic_57 and topic_20 labels builds
                // "&generos[]=57&generos[]=20".
                case "g":  //* Genero
                    gen_data = filArrayMaker(1, genero);
                    StringBuilder gen_str = new StringBuilder();
                    for (int item : gen_data) {
                        gen_str.append("&generos[]=" + item);
                    }
                    cargar(gen_str.toString());
                    break;
                case "t":  //* Tipo
                    int[] tipo_data = filArrayMaker(2, tipo);
                    StringBuilder tipo_str = new StringBuilder();
                    for (int item : tipo_data) {
                        tipo_str.append("&tipo[]=" + item);
                    }
                    cargar(tipo_str.toString());
                    break;
                // With both chosen, the tipo parameters come first and the generos parameters
                // follow in one fragment.
                default:  //* Genero + Tipo
                    int[] tipo_dataF = filArrayMaker(2, tipo);
                    StringBuilder tipo_strF = new StringBuilder();
                    for (int item : tipo_dataF) {
                        tipo_strF.append("&tipo[]=" + item);
                    }
                    int[] gen_dataF = filArrayMaker(1, genero);
                    StringBuilder gen_strF = new StringBuilder();
                    for (int item : gen_dataF) {
                        gen_strF.append("&generos[]=" + item);
                    }
                    // A filtered cargar asks for start=page - 100, so a filter set before any
                    // goNext starts at 0.
                    cargar(tipo_strF.toString() + gen_strF.toString());
            }
        }
    }

    //--------  FILTRADOR DE DATOS  --------//
    private int[] filArrayMaker( int opc, String val )
    {
        // opc 1 maps genre labels and any other value maps tipo labels. The text is split on ", ",
        // and each piece that equals a known label adds its id in selection order; unknown pieces
        // are skipped. For example "topic_57 label, topic_2 label" gives [57, 2], and the default
        // label gives an empty array.
        ArrayList<Integer> topic;
        int[] data;
        String[] topic_p = val.split(", ");

        switch (opc) {
            case 1:  //* Genero
                String t_57 = getString(R.string.topic_57);
                String t_386 = getString(R.string.topic_386);
                String t_29 = getString(R.string.topic_29);
                String t_102 = getString(R.string.topic_102);
                String t_41 = getString(R.string.topic_41);
                String t_61 = getString(R.string.topic_61);
                String t_8 = getString(R.string.topic_8);
                String t_4 = getString(R.string.topic_4);
                String t_3 = getString(R.string.topic_3);
                String t_28 = getString(R.string.topic_28);
                String t_60 = getString(R.string.topic_60);
                String t_14 = getString(R.string.topic_14);
                String t_71 = getString(R.string.topic_71);
                String t_25 = getString(R.string.topic_25);
                String t_44 = getString(R.string.topic_44);
                String t_2 = getString(R.string.topic_2);
                topic = new ArrayList<>();
                String t_20 = getString(R.string.topic_20);
                for (String tp : topic_p) {
                    if (tp.equals(t_57)) {
                        topic.add(57);
                    } else if (tp.equals(t_386)) {
                        topic.add(386);
                    } else if (tp.equals(t_29)) {
                        topic.add(29);
                    } else if (tp.equals(t_102)) {
                        topic.add(102);
                    } else if (tp.equals(t_41)) {
                        topic.add(41);
                    } else if (tp.equals(t_61)) {
                        topic.add(61);
                    } else if (tp.equals(t_8)) {
                        topic.add(8);
                    } else if (tp.equals(t_4)) {
                        topic.add(4);
                    } else if (tp.equals(t_3)) {
                        topic.add(3);
                    } else if (tp.equals(t_28)) {
                        topic.add(28);
                    } else if (tp.equals(t_60)) {
                        topic.add(60);
                    } else if (tp.equals(t_14)) {
                        topic.add(14);
                    } else if (tp.equals(t_71)) {
                        topic.add(71);
                    } else if (tp.equals(t_25)) {
                        topic.add(25);
                    } else if (tp.equals(t_44)) {
                        topic.add(44);
                    } else if (tp.equals(t_2)) {
                        topic.add(2);
                    } else if (tp.equals(t_20)) {
                        topic.add(20);
                    }
                }
                break;
            default:  //* Tipo
                String m_movie = getString(R.string.m_movie);
                String m_shw = getString(R.string.m_shw);
                String m_docu = getString(R.string.m_docu);
                topic = new ArrayList<>();
                for (String tp : topic_p) {
                    // The tipo ids don't follow the spinner order: m_shw maps to 1, m_movie to 2
                    // and m_docu to 3.
                    if (tp.equals(m_shw)) {
                        topic.add(1);
                    } else if (tp.equals(m_movie)) {
                        topic.add(2);
                    } else if (tp.equals(m_docu)) {
                        topic.add(3);
                    }
                }
        }

        /*    ArrayList -> [] data   */
        int i = 0;
        // Unboxes the list into a plain array and keeps the selection order.
        data = new int[topic.size()];
        for (int tp : topic) {
            data[i] = tp;
            i++;
        }
        return data;
    }

    /**
     * Passes the uri to the host only when onAttach found a listener; otherwise it does nothing.
     */
    public void onButtonPressed( Uri uri )
    {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    //--------  Home (Ligera)  --------//
    private void cargaLigera()
    {
        /*    Datos    */
        Context ctx = getActivity();
        // Rebuilds the grid from the static catalogo with no network call and no dialog. The
        // adapter is a local variable, so the adapter field keeps its earlier value.
        int col = Utils.isTablet(ctx) ? 4 : 3;

        /*    Ficha del catalogo  */
        GridLayoutManager mHome = new GridLayoutManager(ctx, col);
        mRecyclerView.setLayoutManager(mHome);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);

        /*    Adapter    */
        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter((ArrayList) catalogo, ctx, null, false, null, null, false, false);
        mRecyclerView.setAdapter(adapter);
    }

    private void progressBar( Boolean act )
    {
        // Showing only when not already visible keeps repeated true calls from stacking, and
        // hiding tolerates a dialog that was never created.
        if (act) {
            if (mpd != null && !mpd.isShowing()) {
                mpd.show();
            }
        } else {
            if (mpd != null) {
                mpd.dismiss();
            }
        }
    }

    //--------  Cargo del catalogo (Playmax.api)  --------//
    private void cargar(final String filtro)
    {
        /*    Datos    */
        progressBar(true);
        // Loads a page by POST with no body, since every parameter is in the URI. A non-empty
        // result replaces the grid and records the filter in filtroActivo; page is left unchanged
        // here.
        final Context ctx = getActivity();
        AsyncHttpClient client = new AsyncHttpClient();
        final ObtRecursos recursos = new ObtRecursos();
        // Unfiltered loads send no start. Filtered loads send page - 100, so page 100 gives
        // start=0 and page 200 gives start=100. The filter fragment already begins with "&".
        String paginas = !filtro.isEmpty() ? "start=" + (page - 100) + "&" : "";
        String uri = server + "://playmax.mx/catalogo.php?api_in_new_structure=1&apikey=" + Consts.getCCC(ctx)
                + "&sid=" + Widget.getDataPref(getActivity(), "sid") + "&ordenar=novedades&limit=100&" + paginas + filtro;

        client.setConnectTimeout(50000);
        client.setResponseTimeout(50000);
        client.post(uri, null, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess( int statusCode, Header[] headers, byte[] responseBody )
            {
                if (statusCode == 200) {
                    /*    Parse to JSON    */
                    String response = new String(responseBody);
                    XmlToJson xmlToJson = new XmlToJson.Builder(response).build();
                    JSONObject json = xmlToJson.toJson();
                    ArrayList<Ficha> items = recursos.obtFichaHomeJSON(json, 1);
                    progressBar(false);

                    if (items != null) {
                        if (items.size() > 0) {
                            int col = Utils.isTablet(ctx) ? 4 : 3;
                            defFichas = items;
                            /*    Ficha del catalogo  */
                            GridLayoutManager mHome = new GridLayoutManager(ctx, col);
                            mRecyclerView.setLayoutManager(mHome);
                            mRecyclerView.setNestedScrollingEnabled(false);
                            mRecyclerView.setHasFixedSize(true);
                            mRecyclerView.setItemViewCacheSize(20);
                            mRecyclerView.setDrawingCacheEnabled(true);
                            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

                    /*    Adapter    */
                            adapter = new MultiViewTypeAdapter(defFichas, ctx, null, false, null, null, false, false);
                            mRecyclerView.setAdapter(adapter);
                            catalogo = defFichas;
                            // Only a filter that returned entries becomes active, so a filter with
                            // no results leaves the previous one in place for goNext.
                            filtroActivo = filtro;
                        }
                    } else {
                        // A null result with no filter counts as a connection problem; with a
                        // filter it is shown as a no-results message.
                        if (filtro.isEmpty()) {
                            Toast.makeText(ctx, ctx.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ctx, ctx.getString(R.string.topic_no_res), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            /*    Error de conexion    */
            @Override
            public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error )
            {
                Toast.makeText(ctx, ctx.getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                progressBar(false);
            }
        });
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach(context);
        // The listener is kept only if the host implements the interface; otherwise it stays null
        // and onButtonPressed ignores presses.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the reference stops callbacks from reaching a host that has been detached.
        mListener = null;
    }

    /**
     * The host implements this to receive the Uri passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction( Uri uri );
    }

}
