package com.Daltalin.hatimiraqi2018;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * About screen showing the app version, developer name, build version and copyright.
 */
public class AndromoAboutActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the view to use for this activity
		setContentView( R.layout.about_layout );

		// Set up custom action bar toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The layout may have no toolbar. Only a toolbar that is present becomes the support
		// action bar, so getSupportActionBar() below can return null.
		if( toolbar != null )
			setSupportActionBar( toolbar );

		// Get a reference to the action bar from the activity
		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			actionBar.setDisplayShowCustomEnabled( false );
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);

			// Define the text to show in the action bar
			final int TITLE_RES_ID = R.string.about_dialog_title;
			// The title resource is formatted with the app name as its argument.
			String appName = getString( R.string.app_name );
			actionBar.setTitle( getString( TITLE_RES_ID, appName ) );
		}

		// Show app version on a separate line
		TextView appVersionTextView = (TextView)findViewById( R.id.app_version );
		if( appVersionTextView != null )
		{
			String appVersion = AppInfoUtils.getAppVersion( this );
			String appVersionLabel = getString( R.string.about_dialog_app_version, appVersion );
			// The label is parsed as HTML, so markup in the resource string is rendered rather
			// than shown as text.
			appVersionTextView.setText( Html.fromHtml( appVersionLabel ) );
		}
		
		// Show developer name on a separate line
		TextView appDeveloperTextView = (TextView)findViewById( R.id.app_developer );
		if( appDeveloperTextView != null )
		{
			final String DEVELOPER_NAME = "Sample Developer";
			// This line is made visible only here, and only for a non-empty name. Bold tags are
			// added around the name before it is formatted into the label.
			if( DEVELOPER_NAME != null && !"".equals( DEVELOPER_NAME ) )
			{
				String formattedDeveloperName = "<b>" + DEVELOPER_NAME + "</b>";
				String developedByLabel = getString( R.string.about_dialog_developed_by, formattedDeveloperName );
				appDeveloperTextView.setText( Html.fromHtml( developedByLabel ) );
				appDeveloperTextView.setVisibility( View.VISIBLE );
			}
		}

		// Show build version on a separate line
		TextView buildVersionTextView = (TextView)findViewById( R.id.build_version );
		if( buildVersionTextView != null )
		{
			final String BUILD_NUMBER = "5.0.8/428";
			if( BUILD_NUMBER != null && !"".equals( BUILD_NUMBER ) )
			{
				String buildVersionLabel = getString( R.string.about_dialog_build_version, BUILD_NUMBER );
				// Unlike the version and developer lines, this label is set as plain text and is
				// not parsed as HTML.
				buildVersionTextView.setText( buildVersionLabel );
			}
		}

		// Show copyright year on a separate line
		TextView copyrightTextView = (TextView)findViewById( R.id.copyright );
		if( copyrightTextView != null )
		{
			final String COPYRIGHT_YEAR = "2017";
			if( COPYRIGHT_YEAR != null && !"".equals( COPYRIGHT_YEAR ) )
			{
				String copyrightLabel = getString( R.string.about_dialog_copyright, COPYRIGHT_YEAR );
				copyrightTextView.setText( copyrightLabel );
			}
		}
		
		// Hide analytics notice
		View analyticsNotice = findViewById( R.id.analytics_notice );
		
		// Every lookup is null-checked, so a layout that leaves out any of these views still
		// works.
		if(analyticsNotice != null)
		{
			analyticsNotice.setVisibility( View.GONE );
		}
		
		// Show separator for non-custom items
		View aboutSeparator = findViewById( R.id.about_separator );
		if( aboutSeparator != null )
			aboutSeparator.setVisibility( View.VISIBLE );

    	// Hide the message about Andromo
    	View aboutAndromoView = findViewById( R.id.about_andromo );
    	if( aboutAndromoView != null )
    		aboutAndromoView.setVisibility( View.GONE );

    	// Hide the Andromo logo
    	View andromoLogo = findViewById( R.id.andromo_logo );
    	if( andromoLogo != null )
    		andromoLogo.setVisibility( View.GONE );

    	// Hide the banner for Andromo ad campaigns
    	View andromoBannerView = findViewById( R.id.andromo_banner );
    	if( andromoBannerView != null )
    	{
			andromoBannerView.setVisibility( View.GONE );
    	}
    	
    	TextView customText = (TextView)findViewById( R.id.custom_text );
    	if(customText != null)
    		customText.setVisibility( View.GONE );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Home (the up arrow) closes this screen. The item is still passed to the superclass, and
	    // its result is returned.
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	}

    @Override
	protected void onStart()
	{
   		super.onStart();
	}
    
    @Override
	protected void onStop()
	{
   		super.onStop();
	}
}
