package fi.selbenix.booklibraryui.audiobooks
