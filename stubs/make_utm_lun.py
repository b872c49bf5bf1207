#!/usr/bin/env python3
"""Writes a UTM LUN image for the SMagent stand-in (stubs/smagent): 1024 blocks of 512 bytes
whose signature block (LBA 512) holds the UTM signature, LUN status 0, the token access LBA
and the max I/O blocks. Usage: python3 stubs/make_utm_lun.py FILE [TOKEN_ACCESS_LBA]"""
import struct, sys

token_access_lba = int(sys.argv[2]) if len(sys.argv) > 2 else 1000
block = bytearray(512)
block[52:85] = b'Universal Transport Mechanism LUN'
block[89:101] = struct.pack('>iii', 0, token_access_lba, 128)
with open(sys.argv[1], 'wb') as image:
    image.truncate(1024 * 512)
    image.seek(512 * 512)
    image.write(block)
