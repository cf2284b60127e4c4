/*
 * Hosts every screen in R.id.content_main under a navigation drawer. onCreate links the drawer
 * toggle to the action bar and shows FragmentInicio only on a fresh start, because after
 * recreation the fragment manager restores the screen that was showing. Each drawer item builds a
 * new fragment, replaces the current one under its tag and pushes the change onto the back stack.
 * Back first closes an open drawer and only otherwise leaves the screen.
 */
package com.beldevik.funseco;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The app's start: a drawer whose items replace the screen shown in R.id.content_main. The home
 * screen, FragmentInicio, is shown first under the tag "INICIO".
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle listens to the drawer and draws the home icon, and syncState then matches
        // that icon to whether the drawer is open.
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.abrir_menu, R.string.cerrar_menu);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();

        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        // Skipped on recreation, so the restored screen isn't covered by a second home screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, new FragmentInicio(), "INICIO")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button tap by opening or closing the drawer, and any other
        // item goes to the activity.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment;
        String tag;
        int id = item.getItemId();
        if (id == R.id.nav_noticias) {
            fragment = new FragmentNoticias();
            tag = "NOTICIAS";
        } else if (id == R.id.nav_cursos) {
            fragment = new FragmentCursos();
            tag = "CURSOS";
        } else if (id == R.id.nav_congresos) {
            fragment = new FragmentCongresos();
            tag = "CONGRESOS";
        } else if (id == R.id.nav_herramientas) {
            fragment = new FragmentHerramientas();
            tag = "HERRAMIENTAS";
        } else if (id == R.id.nav_links) {
            fragment = new FragmentLinks();
            tag = "LINKS";
        } else if (id == R.id.nav_contacto) {
            fragment = new FragmentContacto();
            tag = "CONTACTO";
        } else if (id == R.id.nav_informacion) {
            fragment = new FragmentInformacion();
            tag = "INFORMACION";
        } else if (id == R.id.nav_configuracion) {
            fragment = new FragmentConfiguracion();
            tag = "CONFIGURACION";
        } else if (id == R.id.nav_acceso) {
            fragment = new ControlAcceso();
            tag = "ACCESO";
        } else {
            fragment = new FragmentInicio();
            tag = "INICIO";
        }
        // Like the tools, each screen goes onto the back stack so that Back returns to the one
        // before it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, fragment, tag)
                .addToBackStack("menu_fragment")
                .commit();
        // The drawer is closed after the change is committed, and returning true marks the item as
        // selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the Back press and closes, so no screen is popped.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
