package com.elrevia.tv
