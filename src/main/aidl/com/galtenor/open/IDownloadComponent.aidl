package com.galtenor.open;

interface IDownloadComponent {
    void empty();
}
