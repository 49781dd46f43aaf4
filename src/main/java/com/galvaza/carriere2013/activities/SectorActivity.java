/*
 * Shows one Sector, which callers pass through the static sector field before starting this
 * activity. Ordinary sectors get a grid of keys, a back button at child level, a toolbar in
 * portrait and an ad banner; special sectors get either an editorial page or a summary page with
 * shortcut buttons. Two-level sectors keep their navigation in static fields: a tap on a main key
 * sets isInChild and parentIndex and starts a new instance of this activity, while a tap at child
 * level or in a flat sector opens DetailActivity at that position. finish() clears isInChild and
 * inhibitAd so the next launch starts at the main level.
 */
package com.galvaza.carriere2013.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.adapters.KeyAdapter;
import com.galvaza.carriere2013.controller.PointController;
import com.galvaza.carriere2013.dao.AdManager;
import com.galvaza.carriere2013.model.Ad;
import com.galvaza.carriere2013.model.Sector;

import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class SectorActivity extends Activity implements OnClickListener {
	
	
	/**
	 * la secteur courrant qui structure l'application
	 */
	public static Sector sector;
	
	
	/**
	 * L'index du parent
	 */
	public static int parentIndex = 0;
	
	
	/**
	 * indique si on est dans les sous slide ou le main
	 */
	public static boolean isInChild = false;
	
	
	
	
	
	/**
	 * Result set by onClick for any clicked view that is not close, background, back, video or
	 * link, such as the toolbar button, just before finishing.
	 */
	public static int RESULT_OPEN_DRAWER = 112;
	
	
	/**
	 * Set to the current sector's title when entering a child level and shown as the back button's
	 * text there.
	 */
	public static String parentTitle;
	
	
	/**
	 * Set when a toolbox child other than position 1 is opened; loadAd hides the banner while it
	 * holds, and finish() clears it.
	 */
	public static boolean inhibitAd = false;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		// view
		if (!sector.isSpecial()) {
			
			setContentView(R.layout.sector);
			
			// title
			setText(null, R.id.title, sector.getTitle());
			
			// adapter
			GridView grid = (GridView)findViewById(R.id.gridview);
			PointController.init(this);
			// A third of the smaller screen dimension plus 8 dp; for a 720 px dimension on a
			// screen where 8 dp is 16 px this gives 240 + 16 = 256 px.
			int minHeight = PointController.getMinDimension() / 3 + PointController.dipToPixels(8);
			
			
			KeyAdapter adapter ;
			// Two-level sectors list the main keys at top level or the children of parentIndex at
			// child level; other sectors use their flat key list.
			if (sector.is36Keys()) {
				if (isInChild) {
					adapter = new KeyAdapter(this, 0, sector.getChild36Keys(parentIndex), minHeight);
				} else {
					adapter = new KeyAdapter(this, 0, sector.getMain36Keys(), minHeight);
				}
			} else {
				adapter = new KeyAdapter(this, 0, sector.getKeys(), minHeight);
			}
			
			Button backBtn = (Button) findViewById(R.id.back_btn);
			// The back button exists only at child level; its click finishes this instance,
			// returning to the main-level instance beneath it.
			if (isInChild) {
				backBtn.setVisibility(View.VISIBLE);
				backBtn.setText(parentTitle);
				backBtn.setOnClickListener(this);
			} else {
				backBtn.setVisibility(View.GONE);
			}
			
			
			
			PointController.init(this);
			// A third of the smaller dimension minus 8 dp, e.g. 240 - 16 = 224 px, so three
			// columns fit across.
			grid.setColumnWidth(PointController.getMinDimension() / 3 - PointController.dipToPixels(8));
			grid.setAdapter(adapter);
			
			
			// onclick
			grid.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Flat sector: open the page at this position. Child level: open the child
					// page under parentIndex. Main level of a two-level sector: go one level down.
					if (!sector.is36Keys()) {
						// page
						DetailActivity.initialPosition = position;
						startActivity(new Intent(SectorActivity.this, DetailActivity.class));
					} else if (isInChild){
						
						DetailActivity.initialPosition = position;
						DetailActivity.parentIndex = parentIndex;
						DetailActivity.isChild = true;
						startActivity(new Intent(SectorActivity.this, DetailActivity.class));
						
					} else {
						// The shared state is set before the new instance starts, because its
						// onCreate reads isInChild, parentIndex and parentTitle.
						isInChild = true;
						parentIndex = position;
						
						// In a toolbox sector every child other than position 1 suppresses the ad
						// banner.
						if (sector.isToolbox() && position != 1) {
							inhibitAd = true;
						}
						
						parentTitle = sector.getTitle();
						startActivity(new Intent(SectorActivity.this, SectorActivity.class));
					}
				}
	
			});
			
			
			// toolbar
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
				findViewById(R.id.toolbar_btn).setOnClickListener(this);
			} else {
				findViewById(R.id.toolbar).setVisibility(View.GONE);
			}
			
			
			
			// ads
			loadAd();
			
			
		
			
			// dismiss
			findViewById(R.id.close).setOnClickListener(this);
			// A tap on the background closes the screen like the close button.
			findViewById(R.id.background).setOnClickListener(this);
		} 
		
		else {
			
			// cas spéciaux : des sector avec un contenu qui ne doit pas être formaté comme les autres
			if (sector.getName().equals(Sector.getEdito().getName())) {
				setContentView(R.layout.edito);
				setEdito();
			} else {
				setContentView(R.layout.summary);
				setSummary();
			}
		}
		
		
		
	}
	
	
	/**
	 * Filled by loadAd; entry i is shown in banner child i, which the ad click listener relies on.
	 */
	List<Ad> ads;
	
	
	LinearLayout adBanner;
	private void loadAd(){
		adBanner = (LinearLayout) findViewById(R.id.ad_banner);
		
		// Toolbox sectors show no banner at main level, nor at child level while inhibitAd is set.
		if ((sector.isToolbox() && inhibitAd) || (sector.isToolbox() && !isInChild)) {
			adBanner.setVisibility(View.GONE);
		} else {
			ads = new AdManager(this).getAds(sector.getXid());
			
			boolean success = false;
			int i = 0;
			// At most five ads are placed, in order, into the first five banner children; any
			// further ads are not shown.
			if (ads != null && ads.size() > 0) {
				
				for (Ad ad : ads) {
					if (i < 5) {
						String url = AdManager.getAdImage(sector.getXid(), ad, ad.getThumbnail());
						ImageView imageView = (ImageView) adBanner.getChildAt(i);
						Bitmap bmp = BitmapFactory.decodeFile(url);
						// decodeFile returns null when the image cannot be read, so the banner
						// survives only if at least one image decodes.
						if (bmp != null) success = true;
						imageView.setImageBitmap(bmp);
						imageView.setVisibility(View.VISIBLE);
						imageView.setOnClickListener(onAdClickListener);
						i++;
					}
				}
				
			} else {
				adBanner.setVisibility(View.GONE);
			}
			
			if (!success ) {
				adBanner.setVisibility(View.GONE);	
			}
			
		}
	}
	
	private OnClickListener onAdClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Finds the tapped slot by matching view ids among the five banner children and hands
			// the ad at that index to AdActivity through its static field.
			for (int i = 0; i < 5; i++) {
				ImageView imgView = (ImageView) adBanner.getChildAt(i);
				if (imgView.getId() == v.getId()) {
					AdActivity.ad = ads.get(i);
					startActivity(new Intent(SectorActivity.this, AdActivity.class));
				}
			}
		}
	};
	
	
	@Override
	public void finish() {
		// Resets the shared navigation state so the next launch of this activity starts at the
		// main level.
		isInChild = false;
		inhibitAd = false;
		
		super.finish();
	}
	
	private void setText(View v, int res, String txt) {
		TextView tv;
		// With no view given, the text view is looked up in the activity's own layout.
		if (v == null) tv = (TextView) findViewById(res);
		else tv = (TextView) v.findViewById(res);
		
		if (tv != null) {
			// Null or empty text hides the view; text over 30 characters, e.g. a 31-character
			// title, gets the footer background and an 11 sp size.
			if (txt != null && txt.length() != 0) {
				tv.setText(txt);
				
				if (txt.length() > 30) {
					tv.setBackgroundResource(R.drawable.board_footer);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				}
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public void onClick(View v) {
		// Close, background and back all end this screen.
		if (v.getId() == R.id.close || v.getId() == R.id.background || v.getId() == R.id.back_btn) {
			finish();
		} else if (v.getId() == R.id.video) {
			
			try {
				// Plays the editorial video from external storage; if no app can open it,
				// showVideoError offers to install a player.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("file://"+Environment.getExternalStorageDirectory()+"/Carriere/.edito/edito.mpg")));
			} catch (ActivityNotFoundException e) {
				showVideoError();
			}
			
			
		} else if (v.getId() == R.id.link) {
			
			startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.g16plus.org")));
			
			
		} else {
			// Any other clicked view, here the toolbar button, tells the caller to open its
			// drawer.
			setResult(RESULT_OPEN_DRAWER);
			finish();
		}
		
		
	}


	@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
	private void setEdito() {
		
		String edito = "Vous lisez ces lignes. Bravo. Vous êtes à la pointe du progrès en matière de recrutement. "
				+ "Nous vous en félicitons. Sans pérorer : vous avez raison. Car cette application a pour but de vous aider, de vous épauler et de vous fournir les bonnes clés pour trouver du travail (si c’est votre souci) ou d’en changer."

				+ "<br/><br/><h3>Nous offrons le décodeur</h3>"

				+ "Carrère 2013 est né de ce constat : il faut offrir à nos lecteurs les clés des bonnes entreprises. "
				+ "Bien sûr, tout dépend du caractère de chacun. Certains employeurs correspondent à certaines personnalités. C’est ce que nous voulons vous expliquer. "
				+ "La recherche d’une entreprise de qualité demande que l’on comprenne sa façon de faire. "
				+ "Il faut alors aller au-delà de l’histoire marketing inventée par les communicants. "
				+ "Nous vous offrons, en quelque sorte, le décodeur du marché du travail. Nous vous proposons aussi des noms, "
				+ "des contacts, des employeurs qui recrutent, des stratégies de promotion.<br/>"
				+ "Plongez-vous alors dans notre application. "
				+ "Elle fonctionne sur un système de poupée gigogne avec des informations "
				+ "toujours plus nombreuses, des bases de données, des listes de recruteurs en France et dans le monde. "
				+ "Et quand vous en aurez fini, vous verrez que cela continue via les liens que nous vous offrons vers des adresses e-mails de nos interviewés "
				+ "ou des sites Internet que nous jugeons de qualité. "
				+ "Participez à notre aventure. Nous vous en remercions. Nous espérons que nous vous le rendrons."

				+ "<br/><br/><h3>Du bon côté de la barrière</h3>"

				+ "En attendant, bienvenue en 2013 ! "
				+ "Une année qui va voir le nombre d’embauches de cadres avoisiner les 150 000 postes. "
				+ "C’est donc plutôt une bonne année avec de nombreux secteurs (énergie, informatique, audit, aéronautique, assurance et même banque) qui vont embaucher en masse. "
				+ "Pour remplacer les départs à la retraite (ils pointent enfin leur nez) "
				+ "et pour gagner des parts de marché. C’est en effet lors des crises que l’on se développe. "
				+ "L’économie européenne ne sera dynamique qu’en inventant, en créant, en développant. "
				+ "Tous les employeurs le savent. Et ils ont besoin des salariés les plus diplômés, les plus internationalisés pour le faire. "
				+ "Vous êtes du bon côté de la barrière. Soyez-en persuadés. Nous en sommes convaincus."

				+ "<br/><br/><a href=\"mailto:contact@editions.example\">L’équipe d’Éditions Exemple</a>";
		
		
		ImageView image = (ImageView) findViewById(R.id.video);
		image.setImageResource(R.drawable.video2);
		TextView textView = (TextView) findViewById(R.id.content);
		// Html.fromHtml renders the headings, line breaks and mail link of the text above.
		textView.setText(Html.fromHtml(edito));
		
		
		// The editorial page hides the link button.
		findViewById(R.id.link).setVisibility(View.GONE);
		findViewById(R.id.close).setOnClickListener(this);
		

		setText(null, R.id.title, sector.getTitle());
	}
	
	
	private void setSummary() {
		
		String edito = "<p style=\"line-height: 18px;margin: 5px 0\"><b>Mode d’emploi :</b> Carrière Grandes\tÉcoles est une application 100% interactive. N’hésitez pas à cliquer sur les liens <span style=\"color: blue\">en bleu</span> dans l’ensemble de l’application, ils vous permettent d’accéder gratuitement aux profils des recruteurs, des entreprises qui recrutent, des différentes enquêtes (Cursus, Salaires, Carrière...). Soit plus d’un millier de liens à découvrir parmi les 400 interviews réalisées par nos journalistes professionnels. N’hésitez pas à partager ces articles via les différents réseaux sociaux connectés à notre application.</p>";
		
		
		TextView textView = (TextView) findViewById(R.id.content);
		// The usage note and the credits are two separate HTML blocks in two text views.
		textView.setText(Html.fromHtml(edito));
		
		edito = "<p style=\"line-height: 18px;margin: 5px 0\">Cette application est publiée par <b>Éditions Exemple</b> – <a href=\"http://www.editions.example\">www.editions.example</a><br />Publicité : Jean Dupont – <a href=\"mailto:jean.dupont@editions.example\">jean.dupont@editions.example</a><br />Réalisation de l’application : Studio Exemple SAS, Agence Exemple.<br />Charte graphique : Marie Martin – <a href=\"http://www.graphiste.example\">www.graphiste.example</a><br />© Toute reproduction, même partielle de cette application, est interdite sans l’accord écrit d’Éditions Exemple.</p>";
		TextView textView1 = (TextView) findViewById(R.id.subcontent);
		textView1.setText(Html.fromHtml(edito));

		findViewById(R.id.close).setOnClickListener(this);
		

		setText(null, R.id.title, sector.getTitle());
		
		findViewById(R.id.btn_shorcut_candidate).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replaces the static sector with the first home sector and opens a new instance
				// of this activity for it.
				SectorActivity.sector = HomeActivity.sectors.get(0);
				startActivity(new Intent(SectorActivity.this, SectorActivity.class));
			}
		});
		
		findViewById(R.id.btn_shorcut_sectors).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SectorActivity.this, HomeActivity.class);
				// HomeActivity receives the "activity" extra with the value "shortcut".
				i.putExtra("activity", "shortcut");
				startActivity(i);
			}
		});
		
		findViewById(R.id.btn_shorcut_news).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SectorActivity.this, NewsActivity.class));
			}
		});
		
		findViewById(R.id.btn_shorcut_test).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The test, resume and partners shortcuts open external pages in a browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://my.vadequa.com/#/questionnaire/personality?part=2&item=0"));
				startActivity(browserIntent);
			}
		});
		
		findViewById(R.id.btn_shorcut_resume).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.rhadvisor.com"));
				startActivity(browserIntent);
			}
		});
		
		findViewById(R.id.btn_shorcut_partners).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/articles/partners.html"));
				startActivity(browserIntent);
			}
		});
		
	}
	
	
	
	// show dialog pour installer VLC si non installer
	private void showVideoError(){
		
		// Offers to open the store page of a video player; yes tries the store link and shows a
		// toast if nothing can open it, cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// permet à l'utilisateur d'annuler la dialog
		builder.setCancelable(true);

		builder.setTitle(R.string.video_error_title);

		builder.setMessage(getString(R.string.video_error_message));
		builder.setInverseBackgroundForced(true);

		// ajout des boutons yes et no
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc.betav7neon")));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(SectorActivity.this,	"Aucune application vidéo n'est installée.", Toast.LENGTH_LONG).show();
				}
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.show();
		dialog.show();
	}
	
	@SuppressWarnings("unused")
	private String getSpecialSectorURl(){
		// Sector names containing "OURS" map to ours.html in the assets folder, any other name to
		// edito.html.
		String url = "file:///android_asset/.edito/";
		if (sector.getName().contains("OURS")) url += "ours.html";
		else url += "edito.html";
		
		return url;
	}
}
