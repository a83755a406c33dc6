package ru.pelvovan.app.data.remote

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/** Хранилище настроек в файле [path] (имя оканчивается на ".preferences_pb"). */
fun openStore(path: String): DataStore<Preferences> =
    PreferenceDataStoreFactory.create { File(path) }
