package ru.pelvovan.app.ui.client
