#!/usr/bin/env python3
"""Stand-in for a tunnel server's UDP side: answers every datagram it gets on the given ports by
sending it back to its sender, which is what the libawg.so stand-in counts as a handshake.

    python3 stubs/udp_peer.py [--host 127.0.0.1] PORT [PORT ...]
"""
import socket
import sys
import threading


def answer(host, port):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((host, port))

    def loop():
        while True:
            data, sender = sock.recvfrom(2048)
            sock.sendto(data, sender)

    threading.Thread(target=loop, daemon=True).start()


def main(args):
    host = "127.0.0.1"
    if args[:1] == ["--host"]:
        host, args = args[1], args[2:]
    for port in args:
        answer(host, int(port))
    print("READY", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main(sys.argv[1:])
