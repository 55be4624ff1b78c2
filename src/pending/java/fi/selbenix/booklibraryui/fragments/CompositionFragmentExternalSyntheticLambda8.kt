package fi.selbenix.booklibraryui.fragments
