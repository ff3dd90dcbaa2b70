package cl.lanrimex.ing.adi.ucursos.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.ChannelsSettingsActivity;
import cl.lanrimex.ing.adi.ucursos.adapters.TimelineCursorRecyclerAdapter;
import cl.lanrimex.ing.adi.ucursos.customviews.BalloonView;
import cl.lanrimex.ing.adi.ucursos.decorations.DividerItemDecoration;
import cl.lanrimex.ing.adi.ucursos.interfaces.FragmentTitleInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.syncadapters.FeedsSyncAdapter;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

/**
 * Fragmento con el listado de publicaciones para mostrar en el timeline
 * según cada usuario.
 *
 */
public class TimelineListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, FragmentTitleInterface, CustomSwipeToRefreshLayout.OnRefreshListener {
	/* ADAPTER A USAR POR EL FRAGMENTO */
	//Bind de Cursor con RecyclerView
	private TimelineCursorRecyclerAdapter feedsAdapter;
	
	/* RECEIVERS */
	private TimelineUpdateBroadcastReceiver timelineRefreshReceiver;
	
	private View rootView;
	private CustomSwipeToRefreshLayout swipe;
	private RecyclerView recyclerView;
	private RelativeLayout emptyView;
	private FloatingActionButton scrollUpButton;
	private Animation animateInTop,animateOutTop;
	private RelativeLayout mainView;
	
	/* METODOS OVERRIDE DE LA INTERFAZ DE LAS ACTIVIDADES */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so rootView, the adapter and the loader are
		// reused. This is why onCreateView keeps the inflated view in a field.
		setRetainInstance(true);
		this.setHasOptionsMenu(true);
		
		//Inicializando adapter tendrá los datos extraídos de la BD sqlite con el proveedor de contenido.
		this.feedsAdapter = new TimelineCursorRecyclerAdapter(getActivity(),null);

		//Inicializando loader, el cual permite obtener los datos del content provider.
		this.getLoaderManager().initLoader(0, null, this);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only once. On later calls the cached view is detached from its
		// previous parent, because a View can have only one parent and adding it again would
		// throw.
		if(rootView == null){
			//Inflando view.
			rootView = inflater.inflate(R.layout.fragment_feeds_list, container, false);
			emptyView = rootView.findViewById(R.id.timeline_empty);

			//Inicializando list view.
			recyclerView = rootView.findViewById(R.id.fragment_timeline_recyclerview);
			recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST));
			recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
			recyclerView.setHasFixedSize(true);
			recyclerView.addOnScrollListener(new CustomOnScrollListener());

			//Layout manager de la lista.
			LinearLayoutManager llm = new LinearLayoutManager(getActivity());
			recyclerView.setLayoutManager(llm);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.setAdapter(this.feedsAdapter);
							
			//Animaciones para el botón que vuelve los items de la lista a la primera posición.
			animateInTop = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_top);
			animateOutTop = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_out_top);
			
			//Obteniendo el botón que regresa a la primera posición el ListView.
			scrollUpButton = rootView.findViewById(R.id.button_scroll_up);
			scrollUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Regresando a la primera posición el ListView.
					recyclerView.scrollToPosition(0);
					//Volvemos a activar el swipe.
					if (swipe != null)
						swipe.setEnabled(true);
				}
			});

			//Receiver para detener el indicador de refresco al terminar la sincronización.
			timelineRefreshReceiver = new TimelineUpdateBroadcastReceiver();
			
			//Activando el swipe.
			swipe = rootView.findViewById(R.id.timeline_swipe_container);
			swipe.setOnRefreshListener(this);

			mainView = rootView.findViewById(R.id.main_view);

			// Mostramos globos si es su cumpleaños.
			checkbirthday();

		}else if(rootView.getParent() != null)
			((ViewGroup) rootView.getParent()).removeView(rootView);
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		// Removes items contributed by the activity or other fragments, so only the timeline menu
		// is shown.
		menu.clear();
		inflater.inflate(R.menu.actionbar_timeline, menu);
		menu.findItem(R.id.menu_timeline_channels_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {		
		if(item.getItemId() == R.id.menu_timeline_channels_settings){
			startActivity(ChannelsSettingsActivity.getNewActivityIntent(getActivity()));
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		//Verificando si el fragmento se encuentra asociado a su actividad.
		if(!isAdded())
			return;
		
		//Poniéndonos a la escucha sobre las notificaciones emitidas por el SyncAdapter cuando termina de actualizar
		//la información en su ejecución.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(timelineRefreshReceiver,
				new IntentFilter(FeedsSyncAdapter.SYNC_FINISHED));
		
		//Indicando estado del indicador de progreso del swipe con la situación actual 
		//del sync adapter.
		swipe.setRefreshing(SyncAdapterUtilities.isSyncActive(getContext(),FeedsContentProvider.AUTHORITY)
				|| SyncAdapterUtilities.forceStart(getContext(),FeedsContentProvider.AUTHORITY));
		
		((MainActivityInterface)getActivity()).menu(".mis_canales");
		AnalyticsTracker.getInstance(getActivity().getApplicationContext()).sendScreenView(this);

		// Antes de pedir permisos, verificar cuando se pidio por ultima vez
		// 14 dias = 1209600000 milisegundos
		long lastNotificationRequest = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("lastNotificationRequest",0);
		// The POST_NOTIFICATIONS runtime permission exists only from API 33. The timestamp is
		// saved synchronously with commit() before asking, so a dismissed or denied prompt is not
		// shown again for 14 days. A missing value (0) means the first resume asks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (new Date().getTime() - lastNotificationRequest) > 1209600000){
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong("lastNotificationRequest",new Date().getTime()).commit();
			// Both outcomes are no-ops for this request. onRequestPermissionResult runs whichever
			// applies and then clears them.
			permissionGrant = permissionDeny = () -> {};
			((MainActivityInterface)getActivity()).hasToRequestPermission(100,new String[]{Manifest.permission.POST_NOTIFICATIONS});
		}
	}

	private Runnable permissionGrant;
	private Runnable permissionDeny;

	/**
	 * An empty grantResults array counts as denied. Each callback is cleared after one result, so
	 * it runs at most once per request.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			if(permissionGrant != null)
				permissionGrant.run();
		}else{
			if(permissionDeny != null)
				permissionDeny.run();
		}
		permissionDeny = null;
		permissionGrant = null;
	}
	
	@Override
	public void onPause(){
		// Dejar de actualizar view con cambios realizados desde el SyncAdapter al content provider.
		// cuando se deje de mostrar la interfaz por pausa.
		
		//Dejando de estar a la escucha de anuncios emitidas por el SyncAdaper.
		if(isAdded())
			try {
				// onResume returns before registering when the fragment is not added, so this may
				// run without a prior registration.
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(timelineRefreshReceiver);
			}catch(IllegalArgumentException exc){}
		
		super.onPause();
	}
	
	@Override
	public void onDestroyView(){
		// Needed because the retained instance keeps swipe after its view is torn down.
		swipe.clearAnimation();
		super.onDestroyView();
	}
	
	/* METODOS PROPIOS */ 
	
	private Uri getCursorUri(){
		return FeedsContentProvider.CONTENT_URI.buildUpon().build();
	}
	
	/* METODOS OVERRIDE DE LA INTERFAZ DEL LOADER */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		//Obteniendo el objeto loader(cursor loader) con el querys para realizar la consulta a sqlite mediante el content provider. El content provider 
		//es el puente de comunicación entre la BD y la UI.
		return new CursorLoader(getActivity(), getCursorUri(), null, null, null, null);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor shows the empty view and hides the list; any rows reverse that.
		if(cursor.getCount() != 0){
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
		
		//Adaptando el cursor como nuevo valor de los datos del list view
		//el cursor es llamado para cambiar como fuente de datos del adapter,
		//el cual los lleva al ListView.
		this.feedsAdapter.swapCursor(cursor);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		//El cursor es liberado porque no se usa más el loader.
		this.feedsAdapter.changeCursor(null);
	}
	
	/* METODOS ONTOP DEL CUSTOMSWIPEREFRESHLAYOUT */
	@Override
	public boolean onTop() {
		//La lista está en el tope si no tiene hijos o el primero está completamente visible.
		return recyclerView.getChildCount() == 0 || recyclerView.getChildAt(0).getTop() >= 0;
	}	
	
	/* METODOS OVERRIDE DE LA INTERFAZ DEL CUSTOMSWIPEREFRESHLAYOUT */
	@Override
	public void onRefresh() {
		//Verificando si se puede descargar información remota de las publicaciones
		//en el servidor.
		if(!NetworkUtilities.isConnected(getActivity()))
			swipe.setRefreshing(false);
		else
			swipe.setRefreshing(SyncAdapterUtilities.forceStart(getContext(),FeedsContentProvider.AUTHORITY));
	}

	//SUPPORT METHOD TO CHECK IF IS THE BIRTHDAY
	private void checkbirthday() {
		final SharedPreferences sp = getContext().getSharedPreferences("Birthday", Context.MODE_PRIVATE);
		Calendar now = Calendar.getInstance();
		// Builds a per-day key by concatenating day, month and year without separators.
		// Calendar.MONTH is zero-based, so day 5 of the third month starts with "52".
		final String today = String.format("%s%s%s",now.get(Calendar.DAY_OF_MONTH),now.get(Calendar.MONTH),now.get(Calendar.YEAR));
		// LAST_CHECK is stored only on a birthday. On other days the profile request repeats every
		// time the view is first inflated.
		if (!today.equals(sp.getString("LAST_CHECK",""))) {
			UcursosApi.getInstance(getContext()).makeGetRequest("/usuario/_/perfil/info").asyncExecute(new UcursosApiJsonCallback(getContext()) {
				@Override
				public void onUcursosApiSuccess(Object result) {
					// optInt defaults to -1, so a missing field never triggers the greeting.
					// isAdded is checked because the response can arrive after the fragment has
					// detached.
					if (((JSONObject)result).optInt("dias_cumple",-1) == 0 && TimelineListFragment.this.isAdded()) {
						birthdaygreet(10);
						sp.edit().putString("LAST_CHECK", today).apply();
					}
				}
			});
		}
	}

	//SUPPORT METHOD TO CREATE ANIMATION BY CODE
	private void birthdaygreet(int times){
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		Random r = new Random();
		for(int i=0; i<times;i++){
			FrameLayout balloonFrame = (FrameLayout) inflater.inflate(R.layout.sample_balloon_view,null,false);
			BalloonView balloon = balloonFrame.findViewById(R.id.balloon);
			// Size is 1 or 2, and duration is between 1000 and 4999 ms.
			int dimension = r.nextInt(2) + 1;
			long time = 1000 + r.nextInt(4000);
			// 204 is 80% of 255 opacity.
			int alpha = 204;
			int red = 150 + r.nextInt(106);
			int green = 150 + r.nextInt(106);
			int blue = 150 + r.nextInt(106);
			int color = Color.argb(alpha, red, green, blue);

			balloon.setColor(color);
			balloon.setDimension(dimension);

			// Integer division happens first. With width 1080 and 10 balloons, x is 0, 108, …,
			// 972.
			balloonFrame.setX(width / times * i);
			balloonFrame.setY(height);
			mainView.addView(balloonFrame);
			// Each balloon starts at y equal to the screen height and animates translationY to
			// -height, so it rises past the top edge.
			balloonFrame.animate().translationY(-height).setDuration(time);
		}
	}

	/* Listener personalizado para controlar el botón que regresa a la primera posición */
	private class CustomOnScrollListener extends RecyclerView.OnScrollListener{
		private int dx = 0, dy = 0;

		@Override
	    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
			// Only the idle and settling states update the button. dy comes from the last
			// onScrolled call, so the button appears only after an upward scroll while content
			// remains above.
			switch(newState){
				case RecyclerView.SCROLL_STATE_IDLE:
				case RecyclerView.SCROLL_STATE_SETTLING:
					//Mostrando/Ocultando el botón según corresponda
					if(recyclerView.canScrollVertically(-1) && this.dy < 0){
						//Significa que se puede volver.
						if(scrollUpButton.getVisibility() == View.GONE){
							//Si aun no está visible.
							scrollUpButton.startAnimation(animateInTop);
							scrollUpButton.setVisibility(View.VISIBLE);
						}
					}else{
						if(scrollUpButton.getVisibility() == View.VISIBLE){
							//Si está visible.
							scrollUpButton.startAnimation(animateOutTop);
							scrollUpButton.setVisibility(View.GONE);
						}
					}
				break;
			}
	    }

	    @Override
	    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
	    	this.dx = dx;
	    	this.dy = dy;
	    }
	}
	
	/* BROADCAST RECEIVERS */
	//Receiver para integración con el SyncAdapter
	private class TimelineUpdateBroadcastReceiver extends BroadcastReceiver{
		/** Detiene el indicador de refresco del swipe */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stops the spinner on any finished-sync broadcast, regardless of the intent's
			// contents.
			swipe.setRefreshing(false);
		}
	}
	
	/* METODOS A SOBREESCRIBIR RELACIONADOS A FragmentTitleInterface */
	@Override
	public boolean customBackPressed() {
		//No se conserva implementación.
		return false;
	}

	@Override	
	public String getCurrentTag() {
		// Tag used to identify this fragment.
		return "timeline";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		//Actualmente no se requiere especificar nada.
		return false;
	}

	@Override
	public boolean onKeyDownMenu() {
		//No se requiere una configuración.
		return false;
	}
}
