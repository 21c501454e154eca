package com.nordedex.plugins.annotationTableViewer;
