package com.nordedex.plugins.sequenceviewer;
