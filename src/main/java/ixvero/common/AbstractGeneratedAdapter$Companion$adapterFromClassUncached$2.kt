package ixvero.common
