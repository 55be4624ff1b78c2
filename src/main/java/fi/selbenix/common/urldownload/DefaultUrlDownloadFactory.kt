package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL

/** A factory of plain downloads with the default settings of [URLDownload]. */
fun defaultUrlDownloadFactory(): UrlDownloadFactory = object : UrlDownloadFactory {
    override fun downloadToMemory(url: URL): URLDownload = URLDownload(url)

    override fun downloadToFile(url: URL, file: File): URLDownload = URLDownload(url, file)

    override fun toString(): String = "DefaultUrlDownloadFactory"
}
