package com.melrolix.photos_share;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the SharedPreferences file named PREFS under the key PREFS_BACKUP_KEY. Only that file
 * is covered.
 */
public class MisPreferenciasBackupAgent extends BackupAgentHelper
{
    // Nombre de nuestro fichero de preferencias
    final static String PREFS = "Preferencias";

    // Clave asignada a nuestro bloque de datos de respaldo.
    final static String PREFS_BACKUP_KEY = "PhotosShareApp";

    @Override
    public void onCreate()
    {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
        // The key identifies this data set in the backup, so changing it separates new backups
        // from ones made under the old key.
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
