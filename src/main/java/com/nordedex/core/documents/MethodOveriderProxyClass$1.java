package com.nordedex.core.documents;
