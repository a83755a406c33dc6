package ru.pelvovan.app.ui.settings
