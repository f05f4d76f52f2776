video bytes
