package web

typealias Url = okhttp3.HttpUrl
