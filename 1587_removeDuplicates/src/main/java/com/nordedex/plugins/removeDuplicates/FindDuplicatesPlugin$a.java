package com.nordedex.plugins.removeDuplicates;
